#!/usr/bin/env bash
# Called by Maven in generate-sources: unpacks the AARs that dependency:copy-dependencies put in
# target/aars, has Debian's aapt write R for the app and every AAR library and the resource package,
# compiles R into target/classes, and writes the test_config.properties through which Robolectric
# finds the resource package and the manifest.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/r"
mkdir -p "$t/aar" "$t/r" "$t/classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  unzip -q -o "$d/classes.jar" -d "$t/classes"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # Debian's aapt takes no <id> tag inside values.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/r" -F "$t/app.ap_"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.miveno.gps
PROPS
