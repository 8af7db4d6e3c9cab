#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project root.
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test},
# puts their classes on the class path (target/classes, target/test-classes),
# and generates R and target/resources.ap_ with Debian's aapt.
set -euo pipefail

root=$(pwd)
target="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk
app_package=com.TortaVia

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$target/classes" "$target/test-classes" "$target/aar-unpacked" "$target/generated-sources/r"

# unpack ZIP DIR: unzip an AAR into DIR when the AAR is newer than DIR's last unpack.
unpack() {
	if [ ! -f "$2/.unpacked" ] || [ "$1" -nt "$2/.unpacked" ]; then
		rm -rf "$2"
		mkdir -p "$2"
		unzip -q -o "$1" -d "$2"
		touch "$2/.unpacked"
	fi
}

# jars DIR OUT: the AAR's classes.jar and libs/*.jar go into OUT.
jars() {
	local jar
	for jar in "$1/classes.jar" "$1"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
	done
	return 0
}

res_args=()
packages=()
for aar in "$target"/aar/main/*.aar; do
	[ -f "$aar" ] || continue
	dir="$target/aar-unpacked/$(basename "$aar" .aar)"
	unpack "$aar" "$dir"
	jars "$dir" "$target/classes"
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
		[ -n "$pkg" ] && [ "$pkg" != "$app_package" ] && packages+=("$pkg")
	fi
done

# Test-only AARs (androidx.test monitor etc.): classes for the tests alone.
for aar in "$target"/aar/test/*.aar; do
	[ -f "$aar" ] || continue
	[ -f "$target/aar/main/$(basename "$aar")" ] && continue
	dir="$target/aar-unpacked/test-$(basename "$aar" .aar)"
	unpack "$aar" "$dir"
	jars "$dir" "$target/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml \
	-S src/main/res "${res_args[@]}" \
	"${assets[@]}" \
	-I "$framework" \
	--extra-packages "$extra" \
	-J "$target/generated-sources/r" \
	-F "$target/resources.ap_"

# Robolectric finds the resources and manifest through this file on the class path.
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=$app_package
EOF
