#!/usr/bin/env bash
# Build step: puts the classes of every AAR that Maven copied into the build's classes folder and
# compiles src/main/res together with the AARs' res/ with Debian's aapt (v1) into R.java for the app
# and each library package, plus the resource file that Robolectric reads.
set -euo pipefail
build=$1
src=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$build/classes" "$build/aar-res" "$build/generated-sources/aapt"
args=() packages=()
rm -rf "$build/services" && mkdir -p "$build/services"
for file in "$build"/aars/*.aar; do
    name=$(basename "$file" .aar) aar=$build/aars/$(basename "$file" .aar)
    rm -rf "$aar" && unzip -o -q "$file" -d "$aar"
    # -n keeps what the compilers wrote: the app's own org.acra.config.ToastConfigurationBuilder
    # takes the place of ACRA's class of that name
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -n -q "$jar" -d "$build/classes"
        # service lists of one name are joined: acra-dialog and acra-toast each list a ReportInteraction
        for s in $(unzip -Z1 "$jar" 'META-INF/services/?*' 2>/dev/null || true); do
            unzip -p "$jar" "$s" >> "$build/services/${s##*/}"
        done
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    if [ -d "$aar/res" ]; then
        rm -rf "$build/aar-res/$name" && cp -r "$aar/res" "$build/aar-res/$name"
        # aapt v1 does not know <id name="x"/> inside <resources>
        find "$build/aar-res/$name" -name '*.xml' -path '*values*' \
            -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
        args+=(-S "$build/aar-res/$name")
    fi
done
cp "$build"/services/* "$build/classes/META-INF/services/"
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$src/src/main/assets" ] && assets=(-A "$src/src/main/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M "$src/src/main/AndroidManifest.xml" \
    -S "$src/src/main/res" "${args[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$build/generated-sources/aapt" -F "$build/resources.ap_"
