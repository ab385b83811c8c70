#!/bin/sh
# Builds the app's resources with the androidx ones into target/resources.ap_, writes R classes, and tells Robolectric where they are.
# androidx.lifecycle.runtime is left out: src/main/java holds its R class.
set -e
ax=../androidx/target
libs=""; for d in "$ax"/res/*/res; do libs="$libs -S $d"; done
pkgs="$(grep -vx 'androidx.lifecycle.runtime' "$ax/packages.txt" | paste -sd:):com.ixvobex.smartphone_key:com.assaabloy.mobilekeys.api"
rm -rf target/generated-sources/r; mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res $libs \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ --extra-packages "$pkgs"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.alrivo.intercity\n' \
  "$(cd .. && pwd)/src/main/AndroidManifest.xml" "$(pwd)/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
