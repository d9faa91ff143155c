#!/bin/bash
# Does for Maven what the Android build would: puts the classes of the AAR libraries (copied to
# target/aars) into target/classes, compiles the app's resources together with the libraries' ones
# through Debian's aapt (resource apk and the libraries' R classes) and tells Robolectric where
# they are (binary resource mode).
set -euo pipefail
cd "$(dirname "$0")/../.."
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
RES=() PACKAGES=()
for aar in $T/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d $T/classes; fi
  PACKAGES+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # Debian's aapt reads ids only as <item type="id">, and its framework (Android 10) has no lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    RES+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" -J $T/generated-sources/r -F $T/app.ap_
# The app's own R class is in the sources, its ids kept by res/values/public.xml.
rm $T/generated-sources/r/in/marathi/calendar/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=in.marathi.calendar
PROPERTIES
# The feed server stand-in (stubs/feed): festivals.example is this machine, and its key is trusted.
printf '127.0.0.1 localhost festivals.example\n::1 localhost\n' > $T/hosts
if [ ! -f $T/feed.p12 ]; then
  keytool -genkeypair -alias feed -keyalg RSA -keysize 2048 -validity 3650 -dname CN=festivals.example \
    -ext SAN=dns:festivals.example -keystore $T/feed.p12 -storetype PKCS12 -storepass changeit -keypass changeit
fi
