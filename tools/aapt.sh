#!/usr/bin/env bash
# Build step (called by pom.xml): unpacks the AARs that Maven copied into target/aar,
# compiles src/main/res with Debian's aapt into target/resources.ap_ and writes the R classes,
# then tells Robolectric where the binary resources are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/generated-sources/r"
res_args=() pkgs=lib.asp.shufoo.net.kateneviewer
for scope in compile test; do
  dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
  for aar in "$t"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    work=$t/aar-res/$name
    mkdir -p "$work"
    unzip -qo "$aar" 'classes.jar' 'res/*' AndroidManifest.xml -d "$work" 2>/dev/null || true
    [ -f "$work/classes.jar" ] && unzip -qo "$work/classes.jar" -x "META-INF/*" -d "$dest" 2>/dev/null
    if [ $scope = compile ] && [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
      # aapt 1 rejects <id name="…"/> inside <resources>.
      find "$work/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$work/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && [ "$pkg" != androidx.lifecycle.viewmodel.savedstate ] && pkgs=$pkgs:$pkg
    fi
  done
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$pkgs"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=jp.dradelio.kateneshufooappli
PROPS
