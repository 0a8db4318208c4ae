#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aar: their classes go on the class path (<target>/classes),
# their resources join the app's for aapt, which writes R into <r dir> and the resources into <target>/resources.ap_.
set -e
target=$1; rdir=$2
res=(-S src/main/res); packages=
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "${packages#:}" -J "$rdir" -F "$target/resources.ap_"
