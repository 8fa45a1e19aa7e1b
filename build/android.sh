#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that the dependency plugin listed,
# puts their classes on the class paths, compiles the resources with Debian's aapt into the R classes
# and into the resource apk that Robolectric loads.
set -euo pipefail
T=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # aar, classes dir
  local d="$T/aar/$(basename "$1" .aar)"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; unzip -q -o "$1" -d "$d"
    if [ -d "$d/res" ]; then
      # aapt 1 does not read three aapt2 spellings: rewrite them, keeping their meaning
      find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
        's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g; s#<attr (name="android:[^"]*")\s+format="[^"]*"#<attr $1#g; s#<attr format="[^"]*"\s+(name="android:)#<attr $1#g' {} +
      find "$d/res" \( -path '*/layout*' -o -path '*/xml*' \) -name '*.xml' -exec perl -pi -e 's#="\@id/#="\@+id/#g' {} +
    fi
    touch "$d/.done"
  fi
  if [ ! -f "$2/.aar-$(basename "$d")" ]; then
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -d "$2" -x module-info.class 'META-INF/versions/*' || [ $? = 11 ]; fi
    done
    touch "$2/.aar-$(basename "$d")"
  fi
  if [ -d "$d/res" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}

RES=(-S src/main/res) PKGS=()
IFS=: read -r -a MAIN <<< "$(cat "$T/aars-main.txt")"
IFS=: read -r -a TEST <<< "$(cat "$T/aars-test.txt")"
for a in "${MAIN[@]}"; do unpack "$a" "$T/classes"; done
for a in "${TEST[@]}"; do
  if ! grep -qF "$a" "$T/aars-main.txt"; then unpack "$a" "$T/test-classes"; fi
done

# Packages whose code reads an R class of their own
PKGS+=(com.zenrimex.core app.connection2 resources core app)
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${RES[@]}" "${ASSETS[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/resources.ap_"
find "$T/generated-sources/r" -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs' {} +
javac -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
