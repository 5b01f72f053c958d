#!/usr/bin/env bash
# Unpacks the AAR dependencies, links src/main/res with their resources through Debian's aapt
# (R for com.galsaren.magictv, com.galsaren.app and each library) and puts their classes on the
# class path. Run by Maven in generate-sources: link-resources.sh <target dir>
set -euo pipefail
target=$1
aars=$target/aar
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-aar-classes"
res_args=(-S src/main/res)
packages=com.galsaren.app
for scope in main test; do
  for aar in "$aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
      unzip -q -o "$aar" -d "$dir"
      # aapt v1 reads neither <id name=".."/> nor a format on re-declared android: attributes
      [ -d "$dir/res" ] && find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    fi
    if [ "$scope" = main ]; then
      [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
      if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        res_args+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      fi
    elif [ ! -e "$aars/main/${aar##*/}" ]; then
      [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/test-aar-classes" -x 'META-INF/*'
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" \
  -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_"
