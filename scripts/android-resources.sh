#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (classes into target/classes, test AARs'
# into target/test-classes) and links src/main/res with every AAR's res through Debian's aapt:
# target/resources.ap_ for Robolectric and R.java for each library package. The app's own
# committed R.java stays; its ids are pinned by res/values/public.xml.
set -euo pipefail
target=target
frameworkres=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"
resargs=() packages=()
for dir in aars test-aars; do
  out=$target/classes
  [ "$dir" = test-aars ] && out=$target/test-classes
  for aar in "$target/$dir"/*.aar; do
    name=$(basename "$aar" .aar)
    unpacked=$target/aar/$name
    unzip -q -o "$aar" -d "$unpacked"
    [ -f "$unpacked/classes.jar" ] && unzip -q -o "$unpacked/classes.jar" -d "$out"
    if [ "$dir" = aars ] && [ -d "$unpacked/res" ] && [ -n "$(ls -A "$unpacked/res")" ]; then
      # aapt 10 reads neither <id name="x"/> nor android:lStar, which these AARs use.
      find "$unpacked/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      find "$unpacked/res" -name '*.xml' -exec sed -i -e 's#android:lStar#android_lStar#g' {} +
      resargs+=(-S "$unpacked/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  -I "$frameworkres" --extra-packages "$extra" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
# The committed ge/senseitv/player/R.java keeps the app's ids.
rm -f "$target/generated-sources/aapt/ge/senseitv/player/R.java"
