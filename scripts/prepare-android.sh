#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies into target/classes,
# links all Android resources with aapt1 into the R classes and target/resources.ap_, writes
# Robolectric's test_config.properties, and lays out the sources that compile (src/main/java and
# stubs/, less the pom's excluded.sources) in target/src-build.
#   usage: prepare-android.sh <basedir> <framework-res.apk> "<excluded patterns, space-separated>"
set -euo pipefail
base=$1; framework=$2
set -f; excluded=(${3:-}); set +f
T=$base/target
rm -rf "$T/aar" "$T/src-build"
mkdir -p "$T/aar" "$T/src-build" "$T/classes" "$T/test-classes/com/android/tools"

res_dirs=(); packages=(com.quavaren.wallaby com.quavaren.media com.quavaren.registration)
for aar in "$T"/aar-files/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'module-info.class' 2>/dev/null
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt1 cannot read some of today's resource syntax: rewrite the unpacked copies.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec perl -0pi -e '
      s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;
      s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
      s/<attr name="(android:[^"]+)" format="[^"]*"/<attr name="$1"/g;' {} +
    find "$dir/res" -name '*.xml' -path '*/color*' -exec perl -pi -e 's/\s(android|app):lStar="[^"]*"//g' {} +
    find "$dir/res" -name '*.xml' -path '*/layout*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    res_dirs+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_dirs[@]}" "${assets[@]}" -I "$framework" -J "$T/src-build" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"

perl "$base/scripts/viewbinding.pl" "$base/src/main/res/layout" "$T/src-build"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.quavaren.wgn
PROPS

for root in "$base/src/main/java" "$base/stubs"; do
  [ -d "$root" ] || continue
  (cd "$root" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||') | while read -r rel; do
    for pat in "${excluded[@]}"; do [[ $rel == $pat ]] && continue 2; done
    mkdir -p "$T/src-build/$(dirname "$rel")"
    cp "$root/$rel" "$T/src-build/$rel"
  done
done
