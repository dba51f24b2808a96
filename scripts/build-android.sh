#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run at generate-sources:
#  1. unpack each AAR and put its classes.jar on the class path (unzipped into target/classes);
#  2. link the app's res/ with the libraries' res/ using Debian's aapt, writing R for the app and each library package;
#     raw/vendors.csv, which findVendor reads, is made from the IEEE MA-L registry of Debian's ieee-data;
#  3. point Robolectric at the linked resources (test_config.properties);
#  4. build the JNI library libipneigh from src/main/c with the host gcc.
# Usage: build-android.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
T=$1 FW=$2
B=$(cd "$(dirname "$0")/.." && pwd)
AAR=${AAR_DIR:-$T/aar}
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/native"
res=() pkgs=()
for a in "$AAR"/*.aar; do
  d=${a%.aar}
  if [ ! -f "$d/.unpacked" ]; then
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    # this aapt reads id resources only as <item type="id"/>
    [ -f "$d/res/values/values.xml" ] && sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)">\s*</id>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
    touch "$d/.unpacked"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p "$T/generated-res/raw"
perl -ne 'print "$1,", ($2 =~ s/^"(.*)"$/$1/r =~ s/""/"/gr =~ s/\s+$//r), "\n" if /^MA-L,([0-9A-F]{6}),("(?:[^"]|"")*"|[^,]*),/' \
  /usr/share/ieee-data/oui.csv > "$T/generated-res/raw/vendors.csv"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" -S "$T/generated-res" "${res[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.tools.netgel.netx
PROPS
if ls "$B"/src/main/c/*.c >/dev/null 2>&1; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$B"/src/main/c/*.c -o "$T/native/libipneigh.so"
fi
