#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes), and links the app's, Capacitor's and the AARs' resources with one aapt call
# into target/resources.ap_, generating the libraries' R classes. Usage: resources.sh CAPACITOR_MAIN
set -euo pipefail
capacitor=$1
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aar" "$target/assets" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/assets" "$target/generated-sources/aapt" "$target/classes"

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] || continue
  # aapt (API 29) knows neither API 31 attributes, android:lStar, nor the short <id name=".."/> form.
  case "$dir" in *core-splashscreen*) rm -rf "$dir/res/values-v31" ;; esac
  find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$dir/res")
  packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done

# The resource APK carries the assets, stored uncompressed so that openFd works on them.
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/assets/"
cp -r "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_" -A "$target/assets" -0 pcm
# The app's own R.java is part of the sources and keeps its ids (res/values/public.xml pins them).
rm -f "$target/generated-sources/aapt/com/pribefen/practice/android/R.java"
