#!/usr/bin/env bash
# Maven runs this at generate-sources (pom.xml): each AAR's classes go on the class path, and aapt
# links src/main/res with the AARs' resources into target/resources.ap_ and the libraries' R classes.
# The app's own R is the committed src/main/java/com/solvevo/app/cordova/R.java (ids in public.xml).
set -euo pipefail
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(); pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$t/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  case "$name" in monitor-*) out="$t/test-classes";; *) out="$t/classes";; esac
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out"; fi
  if [ -d "$dir/res" ]; then
    # Debian's aapt refuses <id name="x"/> in values: the same id as an item
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$t/android-aapt.jar" -F "$t/resources.ap_" -J "$t/generated-sources/r" --extra-packages "$extra"
rm -f "$t/generated-sources/r/com/solvevo/app/cordova/R.java"
