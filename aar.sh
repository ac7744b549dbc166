#!/usr/bin/env bash
# Build step run by Maven: unpacks the AARs that Maven copied to target/aar, puts their classes in
# target/classes, and links their resources with the app's and Capacitor's through Debian's aapt
# into target/app.apk (read by Robolectric), with an R class in target/gen for each library.
set -euo pipefail
t=target cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res) pk=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # aapt takes ids only in the older <item type="id"> form
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$d/res")
  fi
  pk+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
rm -rf $t/gen; mkdir -p $t/gen
aapt package -f --auto-add-overlay --non-constant-id -m --extra-packages "$pk" \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A src/main/assets -A $cap/assets -J $t/gen -F $t/app.apk
# the app keeps its own committed R
rm $t/gen/br/com/mellazo/app/R.java
