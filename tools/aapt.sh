#!/usr/bin/env bash
# Links the app's resources and those of the AARs with Debian's aapt2: writes the R classes
# (target/generated-sources/r), the resources apk and the config Robolectric reads. Each AAR's
# classes.jar (copied to target/aars by the build) is unpacked into target/classes, so that javac and the tests see its classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
PKG=com.sytalix.android.ta00032
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/res-compiled" "$T/generated-sources/r"
mkdir -p "$T/res-compiled" "$T/generated-sources/r" "$T/generated-test-resources/com/android/tools"

# The SDK's committed R keeps its numeric ids: pin each of its resources to its id.
awk '/static final class/ { type = $5 }
     /public static final int [A-Za-z_0-9]+ = [0-9]+;/ && type != "styleable" {
       gsub(";", "", $7); printf "'$PKG':%s/%s = 0x%08x\n", type, $5, $7 }' \
  src/main/java/com/zennolor/lightid/sdk/embedded/R.java > "$T/stable-ids.txt"

overlays=() packages=()
mkdir -p "$T/classes"
for file in "$T"/aars/*.aar; do
  name=$(basename "$file" .aar) aar="$T/aars/$(basename "$file" .aar)"
  rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "../$name.aar")
  (cd "$T/classes" && jar xf "../aars/$name/classes.jar" && rm -rf META-INF)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    aapt2 compile --dir "$aar/res" -o "$T/res-compiled/$name.zip"
    overlays+=(-R "$T/res-compiled/$name.zip")
  fi
done
aapt2 compile --dir src/main/res -o "$T/res-compiled/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  --stable-ids "$T/stable-ids.txt" --extra-packages "$extra" --java "$T/generated-sources/r" \
  "${overlays[@]}" -R "$T/res-compiled/app.zip" -o "$T/resources.apk"
# The SDK's R is committed: drop any copy aapt2 writes for it.
rm -rf "$T/generated-sources/r/com/zennolor"
cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$PKG
PROPS
