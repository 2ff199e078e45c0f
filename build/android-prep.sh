#!/usr/bin/env bash
# Puts the Android libraries where kotlinc, javac and Robolectric see them (Maven puts no AAR on a
# class path): unpacks each AAR's classes, links the app's and the libraries' resources with
# Debian's aapt, compiles the libraries' R classes and writes Robolectric's test_config.properties.
# Called by Maven (exec-maven-plugin) with the target directory; the AARs are in target/aar/.
set -euo pipefail
T=$1; B=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X=$T/aar/x; GEN=$T/gen-r
stamp=$T/aar/.done
[ -f "$stamp" ] && [ "$stamp" -nt "$B/pom.xml" ] && [ -z "$(find "$B/src/main/res" "$B/src/main/AndroidManifest.xml" -newer "$stamp" | head -1)" ] && exit 0
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets"
resdirs=(); pkgs=()
for aar in "$T"/aar/all/*.aar; do
  n=$(basename "$aar" .aar); d=$X/$n
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  dest=$T/test-classes; [ -f "$T/aar/main/$n.aar" ] && dest=$T/classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 10 takes no <id name="x"/> in values files, and knows no android:lStar (API 31).
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g; /name="android:lStar"/d' {} +
    resdirs+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [[ $p != *.anchor ]] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${resdirs[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$extra" -F "$T/resources.ap_"
# The app's own R.java is a source file (its ids are pinned by res/values/public.xml).
rm -f "$GEN/com/draretro/pda/R.java"
core=$GEN/androidx/core/R.java
if [ -f "$core" ] && ! grep -q ColorStateListItem_android_lStar "$core"; then
  v=$(sed -n 's/.*int ColorStateListItem_lStar=\([0-9x]*\);.*/\1/p' "$core")
  sed -i "s/\(public static final int ColorStateListItem_lStar=\)/public static final int ColorStateListItem_android_lStar=$v;\n        \1/" "$core"
fi
javac -nowarn -d "$T/classes" $(find "$GEN" -name '*.java')
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.draretro.pda
PROPS
touch "$stamp"
