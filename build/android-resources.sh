#!/usr/bin/env bash
# Unpacks the AARs that the build copied to target/aars and puts their classes in target/classes (Maven puts
# no AAR on a class path), then runs Debian's aapt over the app's and the AARs' resources: it writes R classes
# (the app's and each library's) and target/resources.ap_ for Robolectric.
set -euo pipefail
target=$1; framework=$2
aars=$target/aars; gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
res=(); packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    # aapt 1 reads neither <id name=…/> nor a format on an android: attribute inside a styleable
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e '/<attr name="android:lStar"\/>/d' {} + 2>/dev/null || true
    # nor an @id that is declared (@+id) further down the same layout
    if [ -f "$dir/res/layout/item_album.xml" ]; then sed -i 's#"@id/tv_count"#"@+id/tv_count"#' "$dir/res/layout/item_album.xml"; fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.cardview ]; then packages+=("$pkg"); fi
done
mkdir -p "$target/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A "$( [ -d src/main/assets ] && echo src/main/assets || echo "$target/assets")" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# android:lStar is newer than Debian's framework-res: core's colour-state-list code reads it as lStar
find "$gen" -name R.java -exec sed -i -E \
  's#^( *public static (final )?int )ColorStateListItem_lStar( ?= ?[0-9]+;)#&\n\1ColorStateListItem_android_lStar\3#' {} +
