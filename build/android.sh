#!/usr/bin/env bash
# Puts the Android libraries (AARs) on the class path and packages the app's resources.
#  - target/aars/*.aar (copied there by maven-dependency-plugin) are unzipped into target/aar/<name>/;
#    their classes.jar and libs/*.jar go into target/classes (androidx.test ones into target/test-classes).
#  - aapt links src/main/res with every AAR's res/ against framework-res.apk into target/android/resources.ap_
#    and writes the R classes (the libraries' ones are compiled; the app's own R.java is hand-written).
set -euo pipefail
base="$1"; target="$2"
aars="$target/aars"; out="$target/android"; unz="$target/aar"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$out" "$unz"

for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$unz/$name"
  case "$name" in androidx.test.*) classes="$target/test-classes" ;; *) classes="$target/classes" ;; esac
  if [ ! -f "$dir/.done" ] || [ ! -f "$classes/.aar-$name" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    touch "$dir/.done" "$classes/.aar-$name"
  fi
done

# Resources of the libraries, rewritten where Debian's aapt (v1) can't read them.
rm -rf "$out/res" "$out/gen"; mkdir -p "$out/res" "$out/gen"
res_args=(); packages=()
for dir in "$unz"/*/; do
  name=$(basename "$dir")
  case "$name" in androidx.test.*) continue ;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$out/res/$name"
    find "$out/res/$name" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#\s*android:lStar="[^"]*"##g' -e 's#<attr name="android:lStar"\s*/>##g' {} +
    res_args+=(-S "$out/res/$name")
  fi
done

sed 's/\${applicationId}/com.sellatro.app/g' "$base/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"
mkdir -p "$out/assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$out/assets/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$out/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -A "$out/assets" -F "$out/resources.ap_" -J "$out/gen" \
  --extra-packages "$extra"
