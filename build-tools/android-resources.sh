#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: unpacks the AndroidX AARs (classes to the
# class directories, res/ to aapt), packages the app's resources and assets with Debian's aapt, and
# tells Robolectric where the packaged resources and the manifest are.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen" "$target/aar-unpacked"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 only knows <item type="id" name="…"/>.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  # Runtime AARs go with the app's classes; the ones only tests pull in go with the test classes.
  classes=$target/test-classes
  [ -f "$target/aar/$name.aar" ] && classes=$target/classes
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  if [ -f "$target/aar/$name.aar" ] && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" -A "$base/src/main/assets" \
  --extra-packages "$extra" -J "$gen" -F "$target/minimalitos.ap_"
# The checked-in R.java stays the app's R.
rm -f "$gen/com/alrovo/minimalitos/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/minimalitos.ap_
android_custom_package=com.alrovo.minimalitos
PROPS
