#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies put
# in target/aar, puts their classes in target/classes (Maven puts no AAR on a class path), and links
# the app's resources, the AARs' resources and the assets with Debian's aapt into
# target/resources.ap_ (read by Robolectric) and the R classes in target/generated-sources/r.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r
res=()
for aar in $T/aar/*.aar; do
    d=$T/aar-res/$(basename "$aar" .aar)
    rm -rf "$d"
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]
    [ -d "$d/res" ] || continue
    # aapt 1 (API 29) reads no folder for API 30 and up, no <id name="x"/> and no format on
    # android: attributes; ids that the AAR's layouts use are declared first.
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' {} +
    mkdir -p "$d/res/values"
    { echo '<resources>'
      awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' "$d/R.txt"
      echo '</resources>'; } > "$d/res/values/aar-ids.xml"
    res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ --output-text-symbols $T
# Each library gets an R class with its own symbols (its R.txt) at the values aapt gave them.
for d in $T/aar-res/*; do
    [ -s "$d/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    mkdir -p "$T/generated-sources/r/${pkg//.//}"
    awk 'FNR == NR { v[$2 " " $3] = $0; next } ($2 " " $3) in v { print v[$2 " " $3] }' $T/R.txt "$d/R.txt" |
        sort -s -k2,2 | awk -v pkg="$pkg" '
        BEGIN { print "package " pkg ";\npublic final class R {" }
        $2 != t { if (t != "") print "}"; t = $2; print "public static final class " t " {" }
        $1 == "int" { print "public static final int " $3 " = " $4 ";" }
        $1 == "int[]" { s = $0; sub(/^[^{]*/, "", s); print "public static final int[] " $3 " = " s ";" }
        END { if (t != "") print "}"; print "}" }' > "$T/generated-sources/r/${pkg//.//}/R.java"
done
