#!/usr/bin/env bash
# Android build step that Maven cannot do itself, run by the pom before compiling:
#  - unzips each AAR dependency and puts its classes.jar and libs/*.jar on the class path, through
#    the manifest-only jars target/aar/compile.jar (main code) and target/aar/test.jar (test-only
#    AARs);
#  - links the app's resources with those of the AARs through aapt, giving com.torvavik.R and each
#    library's R in one id space, and the resource apk that Robolectric loads;
#  - writes com/android/tools/test_config.properties, which tells Robolectric where both lie.
# Usage: android.sh <project dir> <framework-res.apk> <compile AAR list> <test AAR list>
set -euo pipefail
base=$1 framework=$2
out=$base/target/aar
gen=$base/target/generated-sources/r
mkdir -p "$out" "$gen"

read_list() { tr ':' '\n' < "$1" | grep -v '^$' || true; }
compile_aars=$(read_list "$3")
test_aars=$(read_list "$4")

unpack() { # prints the folder an AAR is unpacked to
    local dir=$out/$(basename "$1" .aar)
    if [ ! -d "$dir" ] || [ "$1" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
    fi
    echo "$dir"
}

jars() { # the jars an unpacked AAR brings
    ls "$1"/classes.jar "$1"/libs/*.jar 2>/dev/null || true
}

manifest_jar() { # manifest_jar <jar> <jar ...>, each listed relative to target/aar
    local jar=$1 mf=$out/MANIFEST.MF head="Class-Path:"; shift
    { echo "Manifest-Version: 1.0"
      for j in "$@"; do echo "$head ${j#$out/}"; head=" "; done; } > "$mf"
    rm -f "$jar" && jar cfm "$jar" "$mf"
}

res_args=() packages=() compile_jars=() test_jars=()
for aar in $compile_aars; do
    dir=$(unpack "$aar")
    compile_jars+=($(jars "$dir"))
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in $test_aars; do
    case " $compile_aars " in *" $aar "*) continue ;; esac
    dir=$(unpack "$aar")
    test_jars+=($(jars "$dir"))
done
manifest_jar "$out/compile.jar" "${compile_jars[@]}"
manifest_jar "$out/test.jar" "${test_jars[@]}"

extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
    -J "$gen" --extra-packages "$extra" -F "$out/resources.ap_"

config=$base/target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.torvavik
EOF
