#!/usr/bin/env bash
# Build step run by maven-antrun at generate-sources: puts the classes of the AARs that Maven copied to
# target/aars on the class path (target/classes), makes R with Debian's aapt from src/main/res and the
# AARs' resources, and writes the config that Robolectric reads from the test class path.
set -euo pipefail
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"
resources=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
  out=$target/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$out" && mkdir -p "$out"
  unzip -q -o "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$out" || [ $? -eq 11 ]
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -q -o "$jar" -d "$target/classes" || [ $? -eq 11 ]; }
  done
  if [ -d "$out/res" ]; then
    # Debian's aapt (v1) and framework-res.apk (API 29) read neither of these forms.
    find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar" *\/>/d' {} +
    resources+=(-S "$out/res")
  fi
  if [ -s "$out/R.txt" ]; then
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${resources[@]}" \
  -I "$framework" -J "$target/generated-sources/aapt" -F "$target/app-resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# androidx.core names the lStar attribute of the newer framework: alias it to its own one.
grep -rl 'int ColorStateListItem_lStar' "$target/generated-sources/aapt" | xargs sed -i -E \
  's/^( *public static final int) ColorStateListItem_lStar( = [0-9]+;)/&\n\1 ColorStateListItem_android_lStar\2/'
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app-resources.ap_
android_custom_package=ru.sylatia.kscrypto
PROPS
