#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's and the libraries' resources with
# Debian's aapt (v1) into target/resources.ap_, generating the libraries' R classes.
# Called by Maven (exec-maven-plugin) after dependency:build-classpath wrote target/aars.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aar
gen=$target/generated-sources/aapt
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for aar in $(tr ':' '\n' < "$target/aars.txt"); do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  unzip -q -o "$aar" -d "$dir"
  # androidx.test's AARs come with Robolectric, so their classes go to the test class path only.
  out=$target/classes
  case "$name" in monitor-* | espresso-*) out=$target/test-classes ;; esac
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$out"
  fi
  if [ -d "$dir/res" ]; then
    # aapt v1 takes ids in values only as <item type="id" .../>.
    grep -rlE '<id name=' "$dir/res" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' || true
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" \
  -F "$target/resources.ap_"
# The committed R.java stays the app's R; public.xml keeps aapt's ids equal to it.
rm -f "$gen/com/bralerex/disp/R.java"
