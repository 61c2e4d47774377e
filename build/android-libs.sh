#!/usr/bin/env bash
# Puts the Ivy-retrieved Android libraries on the build's classpath and compiles the resources:
# every AAR's classes (and each plain jar) are unzipped into target/classes, and Debian's aapt
# compiles src/main/res with the AARs' resources into the resource apk Robolectric loads.
# Usage: android-libs.sh <project dir> <target dir>
set -euo pipefail
base=$1; target=$2
libs=$target/android-libs; aars=$target/aars; gen=$target/generated-sources/aapt
classes=$target/classes
mkdir -p "$classes" "$aars" "$gen"

if [ ! -f "$target/.android-libs-unpacked" ]; then
  for f in "$libs"/*; do
    name=$(basename "$f"); name=${name%.*}
    case "$f" in
      *.aar)
        rm -rf "$aars/$name"; mkdir -p "$aars/$name"
        unzip -qqo "$f" -d "$aars/$name"
        for j in "$aars/$name"/classes.jar "$aars/$name"/libs/*.jar; do
          [ -f "$j" ] && unzip -qqo "$j" -d "$classes" -x 'module-info.class' 'META-INF/MANIFEST.MF' '*Main/*' 'META-INF/versions/*/module-info.class'
        done ;;
      *.jar)
        unzip -qqo "$f" -d "$classes" -x 'module-info.class' 'META-INF/MANIFEST.MF' '*Main/*' 'META-INF/versions/*/module-info.class' ;;
    esac
  done
  # aapt v1 rejects two forms found in library resources.
  find "$aars" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d'
  touch "$target/.android-libs-unpacked"
fi

res_args=(-S "$base/src/main/res"); packages=(); assets=$target/merged-assets
rm -rf "$assets"; mkdir -p "$assets"
for d in "$aars"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$assets/"
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$d/res" ] && [[ $pkg != *.anchor ]] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" \
  --extra-packages "$extra" -A "$assets" -J "$gen" -F "$target/resources.ap_"
# The committed R.java is the app's R; aapt's copy of it is dropped.
rm -f "$gen/com/drataza/shinpdfreader/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.drataza.shinpdfreader
PROPS
