#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes in target/classes, and
# runs Debian's aapt over the app's and the AARs' resources: R.java for each package with
# resources (target/generated-sources/r) and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
stamp=$T/aapt.stamp
if [ -f $stamp ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $T/aars -newer $stamp -print -quit)" ]; then
  exit 0
fi
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
res=() pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d $T/classes -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 reads neither <id>, formats on android: attrs, android:lStar, nor percent dimens.
    find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e '
      s/<id name=("[^"]*")\s*\/>/<item type="id" name=$1\/>/g;
      s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g;
      s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="$1"/g;
      s/android:lStar/android_lStar/g;
      s/<dimen name=("[^"]*")>([-0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name=$1>$2<\/item>/g;
    ' {} +
    if grep -rq 'name="android_lStar"' "$d/res"; then
      printf '<resources><attr name="android_lStar" format="float"/></resources>\n' > "$d/res/values/lstar.xml"
    fi
    find "$d/res" -path '*/layout*/*.xml' -exec perl -pi -e 's/="\@id\//="\@+id\//g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --max-res-version 30 -M src/main/AndroidManifest.xml \
  -S src/main/res "${assets[@]}" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
touch $stamp
