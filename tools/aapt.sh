#!/usr/bin/env bash
# Packages src/main/res with the AARs' res into target/xmesh.ap_ (the resource APK that Robolectric
# loads) using Debian's aapt, makes the R classes of the AAR packages and unzips each AAR's classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/aapt" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  case "$name" in androidx.test.*) dest="$T/test-classes" ;; *) dest="$T/classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# aapt v1 does not know three aapt2-only forms used in these AARs' res.
find "$T/aar-x" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find "$T/aar-x" -path '*/res/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/xmesh.ap_" -J "$T/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# src/main/java/xyz/galvara/xmesh/R.java stays the app's R; res/values/public.xml keeps its ids.
rm "$T/generated-sources/aapt/xyz/galvara/xmesh/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/xmesh.ap_" src/main/AndroidManifest.xml \
  > "$T/test-classes/com/android/tools/test_config.properties"
