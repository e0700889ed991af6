#!/usr/bin/env bash
# Android build step for Maven (generate-sources), using Debian's aapt (v1).
#  1. explodes every AAR that maven-dependency-plugin copied to target/aar/{main,test}
#     and unzips its classes.jar (+ libs/*.jar) into target/classes (main scope)
#     or target/test-classes (test scope) - Maven itself never puts an AAR on a class path;
#  2. links app res + all main AAR res against the API-29 framework-res.apk, writing
#     R.java for the app package and for every AAR package (--extra-packages), and
#     the binary resource APK target/android/resources.ap_ that Robolectric loads.
# Usage: android-prepare.sh <project.basedir> <project.build.directory>
set -euo pipefail
base=$1
build=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "$tool not found: run tools/setup.sh" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "$framework not found: run tools/setup.sh" >&2; exit 1; }

# explode <copied-aars-dir> <exploded-dir> <classes-dir>
explode() {
  local src=$1 exploded=$2 classes=$3 aar rel dir jar
  rm -rf "$exploded"   # always fresh: no stale AAR versions after a version change
  mkdir -p "$exploded" "$classes"
  [ -d "$src" ] || return 0
  while IFS= read -r aar; do
    rel=${aar#"$src"/}
    dir=$exploded/${rel%.aar}
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 does not know AAPT2's <id name="x"/> shorthand.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
  done < <(find "$src" -name '*.aar' | LC_ALL=C sort)
}
explode "$build/aar/main" "$build/aar-exploded/main" "$build/classes"
explode "$build/aar/test" "$build/aar-exploded/test" "$build/test-classes"

gen=$build/generated-sources/r
out=$build/android
rm -rf "$gen" "$out"
mkdir -p "$gen" "$out" "$build/tmp"   # target/tmp: java.io.tmpdir of the test JVM

res_args=(-S "$base/src/main/res")   # first -S wins over later ones
pkgs=()
while IFS= read -r manifest; do
  dir=$(dirname "$manifest")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # Library code references <pkg>.R only when its R.txt lists symbols.
  if [ -n "$pkg" ] && [ -s "$dir/R.txt" ]; then
    pkgs+=("$pkg")
  fi
done < <(find "$build/aar-exploded/main" -name AndroidManifest.xml | LC_ALL=C sort)

# Shim for AndroidX built against a newer SDK: every android:X attribute that the
# API-29 framework-res lacks (e.g. android:lStar, API 31) becomes a local attr
# "android_X" in <declare-styleable> (same R.styleable field name: Foo_android_X),
# and style items setting it are dropped.
fw_attrs=$build/android-fw-attrs.txt
aapt dump resources "$framework" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$fw_attrs"
mapfile -t values_xml < <(find "$build/aar-exploded/main" -path '*/res/values*' -name '*.xml')
if [ ${#values_xml[@]} -gt 0 ]; then
  for a in $(grep -ohE '(<attr|<item) name="android:[A-Za-z0-9_]+"' "${values_xml[@]}" | sed 's/.*android://; s/"$//' | sort -u | comm -23 - "$fw_attrs"); do
    echo "shim: android:$a is not in framework-res, mapped to local attr android_$a"
    sed -i -e "s|<attr name=\"android:$a\"[[:space:]]*/>|<attr name=\"android_$a\" format=\"reference\|string\|color\|dimension\|boolean\|integer\|float\|fraction\"/>|g" \
           -e "/<item name=\"android:$a\"/d" "${values_xml[@]}"
  done
fi

extra=$(IFS=:; echo "${pkgs[*]}")
set -x
aapt package -f -m \
  --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I "$framework" \
  -J "$gen" \
  --extra-packages "$extra" \
  -F "$out/resources.ap_"
