#!/usr/bin/env bash
# Run by the pom in target/: puts each AAR's classes on the class path (test AARs on the test
# class path) and lets Debian's aapt make R.java and resources.ap_ from the app's and AARs' res.
set -e
res=() packages=()
for aar in aar/*.aar aar-test/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    out=classes; [[ $aar == aar-test/* ]] && out=test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ "$out" = classes ]; then
        # aapt v1 does not know <id name="x"/>
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$extra" -J generated-sources/r -F resources.ap_
