#!/bin/bash
# Usage: android-res.sh TARGET_DIR BASEDIR [FRAMEWORK_RES]   (run by Maven in generate-sources)
# Unpacks the AARs copied to TARGET/aar/{main,test} onto the class path, then links the app's res with
# every AAR's res/ (Debian aapt v1) into TARGET/app.ap_, which Robolectric reads, and the AARs' R.java
# into TARGET/generated-sources/aapt. The app's own R.java is in src/main/java, so aapt's copy is dropped.
set -euo pipefail
T=$1 B=$2 FW=${3:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/aapt
rm -rf "$T/aars" "$GEN"; mkdir -p "$T/aars" "$GEN"
S=() P=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$out"
  for a in "$T/aar/$scope"/*.aar; do
    [ -f "$a" ] || continue
    d=$T/aars/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    [ -n "$(find "$d/res" -type f 2>/dev/null)" ] || continue
    # aapt v1 does not know aapt2's <id name=".."/> shorthand
    sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values*/*.xml
    S+=(-S "$d/res")
    # an AAR with its own resources and a non-empty R.txt has classes that use <its package>.R
    if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
  done
done
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${S[@]}" \
  -I "$FW" --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J "$GEN" -F "$T/app.ap_"
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml")
rm "$GEN/${APP//.//}/R.java"
