#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts (pom.xml runs it from the project folder):
# puts the AARs' classes on the class path, builds the resource table with Debian's aapt1, checks
# it against the committed R.java, writes Robolectric's test_config.properties and builds native-lib.
# Reads SERVER_HOST, SERVER_PORT and FRAMEWORK_RES from the environment.
set -euo pipefail
T=target
APP_R=src/main/java/com/selnevel/app/R.java
GEN=$T/generated-sources/r
rm -rf "$T/aar" "$T/public-res" "$GEN"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/public-res/values" "$T/public-res/xml" "$GEN" "$T/native"

# 1. Unpack every AAR; its classes go to target/classes (runtime) or target/test-classes (test only).
res_args=() packages=()
IFS=: read -r -a runtime < "$T/aars-runtime.txt" || true
IFS=: read -r -a all < "$T/aars-all.txt" || true
for aar in "${all[@]}"; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    out=$T/test-classes
    for r in "${runtime[@]}"; do [[ $r == "$aar" ]] && out=$T/classes; done
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [[ -f $jar ]] && unzip -qq -o "$jar" -d "$out"
    done
    rm -rf "$out/module-info.class" "$out/META-INF/versions"
    if [[ $out == "$T/classes" && -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# 2. Patch the copies of library res for aapt1.
lib_dirs=("$T"/aar/*/res)
for res in "${lib_dirs[@]}"; do
    find "$res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    find "$res" -name '*.xml' -exec perl -0pi -e '
        s/^.*android:lStar.*\n//mg;
        s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
        s/<attr\s+format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g;
        s/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item type="dimen" name="$1" format="fraction">$2<\/item>/g;
    ' {} +
done
# material's one-line macros: inline each into its @macro/ uses, then delete it
macros=$(cat "$T"/aar/*/res/values/values.xml 2>/dev/null | perl -ne 'print "$1\t$2\n" while /<macro name="([^"]*)">([^<]*)<\/macro>/g')
if [[ -n $macros ]]; then
    printf '%s\n' "$macros" > "$T/macros.tsv"
    grep -rl '@macro/\|<macro ' "${lib_dirs[@]}" | xargs -r perl -0pi -e '
        BEGIN { local $/ = "\n"; open(M, "<", "'"$T"'/macros.tsv"); while (<M>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } }
        s/^\s*<macro name="[^"]*">[^<]*<\/macro>\n//mg;
        1 while s/\@macro\/([A-Za-z0-9_.]+)/$m{$1}/g;
    '
fi
# aapt1 can't resolve a forward @id: declare every @+id/ of library res
{
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' "${lib_dirs[@]}" | sort -u | sed 's|@+id/\(.*\)|<item type="id" name="\1"/>|'
    echo '</resources>'
} > "$T/public-res/values/lib_ids.xml"

# 3. The server host may take cleartext traffic.
cat > "$T/public-res/xml/network_security_config.xml" <<EOF
<?xml version="1.0" encoding="utf-8"?>
<network-security-config>
    <domain-config cleartextTrafficPermitted="true">
        <domain includeSubdomains="false">$SERVER_HOST</domain>
    </domain-config>
</network-security-config>
EOF

# 4. public.xml: R.java's ids for the resources this app defines, and every id of R.java.
defined=$( {
    for f in src/main/res/*/* "$T"/public-res/xml/*; do
        d=$(basename "$(dirname "$f")"); n=$(basename "$f"); echo "${d%%-*} ${n%%.*} ${n%%.*}"
    done
    cat src/main/res/values*/*.xml | perl -ne 'while (/<(color|string|dimen|style|array|string-array)\s+name="([^"]*)"/g) {
        my ($t, $n) = ($1, $2); $t =~ s/^string-//; print "$t ", $n =~ s/\./_/gr, " $n\n" }'
} | sort -u)
printf '%s\n' "$defined" > "$T/defined.txt"
perl -ne '
    BEGIN { open(D, "<", "'"$T"'/defined.txt"); while (<D>) { chomp; my @f = split / /; $want{"$f[0] $f[1]"} = $f[2] }
            print "<?xml version=\"1.0\" encoding=\"utf-8\"?><resources>\n" }
    $type = $1 if /public static final class (\w+)/;
    if (/public static int (\w+) = (\d+);/ and ($type eq "id" or $want{"$type $1"})) {
        printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $type, $want{"$type $1"} // $1, $2;
        print "<item type=\"id\" name=\"$1\"/>\n" if $type eq "id";
    }
    END { print "</resources>\n" }
' "$APP_R" > "$T/public-res/values/public.xml"

# 5. One aapt run for the app and every library.
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay --non-constant-id -m -J "$GEN" \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
    -S "$T/public-res" -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -F "$T/resources.ap_"

# 6. aapt's app R must agree with the committed R.java, then it goes.
ids() { perl -ne '$type = $1 if /class (\w+) \{/;
    printf "%s.%s %d\n", $type, $1, ($2 =~ /^0x/ ? hex($2) : $2) if /public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);/' "$1" | sort; }
diffs=$(join <(ids "$APP_R") <(ids "$GEN/com/selnevel/app/R.java") | awk '$2 != $3')
if [[ -n $diffs ]]; then echo "R.java and the resource table disagree:"; echo "$diffs"; exit 1; fi
rm "$GEN/com/selnevel/app/R.java"

# 7. core's code reads ColorStateListItem_android_lStar, which aapt1 can't declare.
find "$GEN" -name R.java -exec perl -0pi -e '
    if (/int\[\] ColorStateListItem = \{([^}]*)\}/) {
        my @v = map { s/\s//gr } grep { /\S/ } split /,/, $1;
        my @names; my $i = 0;
        while (/public static int ColorStateListItem_(\w+)\s*=\s*(\d+);/g) { $names[$2] = $1 }
        my @pairs = map { [$v[$_], $names[$_]] } 0..$#v;
        push @pairs, ["0x01010647", "android_lStar"];
        @pairs = sort { hex($a->[0]) <=> hex($b->[0]) } @pairs;
        my $arr = join(", ", map { $_->[0] } @pairs);
        s/int\[\] ColorStateListItem = \{[^}]*\}/int[] ColorStateListItem = { $arr }/;
        s/\s*public static int ColorStateListItem_\w+\s*=\s*\d+;//g;
        my $decl = join("", map { "\n        public static int ColorStateListItem_$pairs[$_][1] = $_;" } 0..$#pairs);
        s/(int\[\] ColorStateListItem = \{[^}]*\};)/$1$decl/;
    }' {} +

# 8. Robolectric reads the binary resources.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.selnevel.app
EOF

# 9. native-lib, with the server's address as build settings.
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
    -DSERVER_HOST="\"$SERVER_HOST\"" -DSERVER_PORT="\"$SERVER_PORT\"" \
    -o "$T/native/libnative-lib.so" src/main/cpp/native-lib.c
