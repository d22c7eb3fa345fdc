#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path, and has
# Debian's aapt pack the app's, Capacitor's and the AARs' resources and assets into the resource
# apk that Robolectric loads, writing R classes for Capacitor and each AAR package.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res= packages=
for aar in target/aar/*.aar; do
	dir=${aar%.aar}
	rm -rf "$dir"
	unzip -qo "$aar" -d "$dir"
	unzip -qo "$dir/classes.jar" -d target/classes
	packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
	if [ -d "$dir/res" ]; then
		# aapt v1 knows neither the <id name="x"/> shorthand nor API 31's android:lStar, which a
		# local attr replaces under the same R field name.
		find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
			-e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' {} +
		res="$res -S $dir/res"
	fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --min-sdk-version 23 --target-sdk-version 35 \
	-M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
	-S src/main/res -S $cap/res $res -A src/main/assets -A $cap/assets \
	--custom-package com.getcapacitor.android --extra-packages "${packages#:}" \
	-J target/generated-sources/r -F target/app.ap_
