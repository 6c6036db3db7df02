#!/bin/bash
# Called by Maven (exec-maven-plugin, phase generate-sources) right after dependency:copy-dependencies
# copied every AAR dependency (any scope) into target/aars/. It
#  1. unpacks each AAR to target/aars/<artifactId>-<version>/ and rewrites its res/ to aapt(1) syntax;
#  2. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes, which is on every class path;
#  3. runs Debian's aapt: R.java for the app and for every AAR that has resources
#     (target/generated-sources/r), and target/app.apk (binary resources + manifest) for Robolectric;
#  4. writes com/android/tools/test_config.properties so Robolectric loads that apk.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
for a in "$T"/aars/*.aar; do
  d=${a%.aar}
  [ -d "$d" ] && continue
  unzip -qo "$a" -d "$d"
  [ -d "$d/res" ] || continue
  # aapt2-era values: <id name=x/> -> <item type="id" name=x/>; android: attrs get no format=
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
  # aapt(1) allows no forward @id/x references: make them @+id/x
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
done
for j in "$T"/aars/*/classes.jar "$T"/aars/*/libs/*.jar; do
  if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
done
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
S=(); P=
for d in "$T"/aars/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S+=(-S "$d/res"); P+="${P:+:}$(pkg "$d/AndroidManifest.xml")"
  fi
done
# API 29's framework-res names only connectedDevice of the service's foreground types: link a copy without
# the two later ones (Robolectric reads the manifest itself, whole).
sed -E 's/(foregroundServiceType=")connectedDevice[^"]*"/\1connectedDevice"/' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/AndroidManifest.xml" -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$P" -F "$T/app.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$(pkg src/main/AndroidManifest.xml)
PROPS
