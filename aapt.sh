#!/usr/bin/env bash
# Run by Maven in target/ (see pom.xml): unpacks each AAR, puts its classes beside the app's (test AARs beside
# the tests'), and has aapt make R for the app and every library plus the resource package Robolectric reads.
set -e
root=$1
mkdir -p classes test-classes generated-sources/r
res=; packages=
for aar in $(find aars test-aars -name '*.aar' -type f | sort); do
    dir=${aar%.aar}
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    case $aar in aars/*) out=classes ;; *) out=test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out -x 'META-INF/*'
    [ $out = classes ] || continue
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" $res \
    --extra-packages "${packages#:}" -J generated-sources/r -F visualizeroverlay.ap_
