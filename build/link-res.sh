#!/usr/bin/env bash
# Links the app's resources with Capacitor's and every AAR's (compiled by unpack-aars.sh) against
# Debian's framework-res.apk, writes R for each library package, and tells Robolectric where the
# resource apk, manifest and assets are.
# Usage: link-res.sh <root> <app target dir> <framework-res.apk>
set -euo pipefail
root=$1 target=$2 framework=$3
cap="$root/node_modules/@capacitor/android/capacitor/src/main"
app="$root/app/src/main"
gen="$target/generated-sources/r"
rm -rf "$gen" "$target/res" "$target/merged-assets"
mkdir -p "$gen" "$target/res" "$target/merged-assets" "$target/test-classes/com/android/tools"
cp -r "$cap/assets/." "$app/assets/." "$target/merged-assets/"
aapt2 compile --dir "$cap/res" -o "$target/res/capacitor.flata"
aapt2 compile --dir "$app/res" -o "$target/res/app.flata"
libs=()
packages=com.getcapacitor.android
for lib in android-libs android-test-libs; do
  for f in "$root/$lib"/target/flata/*.flata; do [ -f "$f" ] && libs+=(-R "$f"); done
  while read -r p; do [ -n "$p" ] && packages="$packages:$p"; done < "$root/$lib/target/packages.txt"
done
# framework-res.apk (API 29) knows no foreground service type added later (microphone: API 30), so
# the linked manifest goes without them; Robolectric reads the source manifest.
sed 's/ *android:foregroundServiceType="[^"]*"//' "$app/AndroidManifest.xml" > "$target/AndroidManifest.xml"
aapt2 link -o "$target/app.ap_" -I "$framework" --manifest "$target/AndroidManifest.xml" \
  --java "$gen" --extra-packages "$packages" -A "$target/merged-assets" --auto-add-overlay \
  "${libs[@]}" -R "$target/res/capacitor.flata" -R "$target/res/app.flata"
# The committed R.java is the app's R; public.xml keeps the linked ids equal to it.
rm -f "$gen/ru/veldatia/tomochat/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$app/AndroidManifest.xml
android_merged_assets=$target/merged-assets
android_custom_package=ru.veldatia.tomochat
PROPS
