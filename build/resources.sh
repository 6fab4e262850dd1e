#!/bin/bash
# Build step (run by Maven in generate-sources): puts each unpacked AAR's classes on the class path
# (target/classes) and makes com.torlano.radiolib.R and the resource APK with Debian's aapt from the
# app's res/ and every AAR's res/. Robolectric finds both through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aar/*.aar; do
	d=${a%.aar}/
	[ -d "$d" ] || unzip -qo "$a" -d "$d"
	for j in "$d"classes.jar "$d"libs/*.jar; do
		[ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
	done
	if [ -d "$d"res ]; then
		# Debian's framework is API 29: drop android:lStar and write <id name> as <item type="id">
		find "$d"res -path '*values*' -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
			-e 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g' {} +
		res+=(-S "${d}res")
	fi
	p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
	[ -n "$p" ] && [ "$p" != com.google.android.play.corecommon ] && pkgs+=("$p")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
	--auto-add-overlay --custom-package com.torlano.radiolib \
	--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
	-I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.torlano.radiolib
EOT
