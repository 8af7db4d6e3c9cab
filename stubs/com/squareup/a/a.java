package com.squareup.a;

// Stand-in for an unnamed SDK singleton (obfuscated name com.squareup.a.a); it does nothing.
public class a {

	public static final a a = new a();
}
