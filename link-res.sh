#!/usr/bin/env bash
# Links the app's res with the AndroidX AARs' res into the resource apk that Robolectric loads,
# makes the AndroidX R classes and puts each AAR's classes on the class path (target/classes).
# The app's own R.java is given in src/main/java and is not replaced.
# Usage: link-res.sh <folder of the .aar files> <target folder>
set -euo pipefail
aars=$1 target=$2
root=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
rm -rf "$gen" "$aars"/x && mkdir -p "$gen" "$aars"/x "$target"/classes

res_args=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/x/$name
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt wants ids as <item type="id"/> and lacks android:lStar (API 31).
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    find "$dir/res" -name '*.xml' -exec sed -i -e 's# android:lStar="[^"]*"##g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -F "$target/resources.apk" -m -J "$gen"
# The given R.java stays the app's R.
rm -f "$gen/com/zenmelin/driver/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.zenmelin.driver
EOF
