#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project root, after
# maven-dependency-plugin copied the AARs to target/aar/{main,test} in `initialize`.
#  1. unpacks each AAR's classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes);
#  2. builds the resources with aapt v1 (app res + every main AAR's res) into an apk and R.java,
#     compiles R into target/classes;
#  3. writes com/android/tools/test_config.properties so that Robolectric finds that apk.
set -euo pipefail
APP=dev.jalnonex.encbench
T=$PWD/target
A=$T/android
rm -rf "$A"
mkdir -p "$A/aar" "$A/gen" "$T/classes" "$T/test-classes/com/android/tools"

S=(-S src/main/res)   # resource dirs, the app's first (the first match wins)
P=()                  # manifest packages of the AARs that have resources
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in "$T/aar/$kind"/*.aar; do
    d=$A/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ $kind = main ] && [ -d "$d/res" ]; then
      # Two forms aapt v1 rejects (fixed in this copy, not in the Maven cache).
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      S+=(-S "$d/res")
      P+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
  rm -rf "$out/module-info.class" "$out/META-INF/versions" "$out/META-INF/MANIFEST.MF"
done

# aapt neither merges manifests nor substitutes placeholders.
sed "s/\${applicationId}/$APP/g" src/main/AndroidManifest.xml > "$A/AndroidManifest.xml"
aapt package -f --auto-add-overlay \
  -M "$A/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${S[@]}" \
  --extra-packages "$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)" \
  -m -J "$A/gen" -F "$A/app.apk"
javac --release 17 -nowarn -d "$T/classes" $(find "$A/gen" -name '*.java')

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$A/AndroidManifest.xml
android_resource_apk=$A/app.apk
android_custom_package=$APP
EOF
