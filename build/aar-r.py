"""Writes the R class of each AAR in target/aar (from its R.txt) into target/src, as Android's
build does for libraries. Ids that R.txt leaves 0 get unique values in package 0x7e, outside the
app's 0x7f, so View.setTag(id, …) accepts them; lookups of them find nothing, as for an unknown id."""
import glob, os, re, sys, zipfile

target = sys.argv[1]
next_id = [0x7e000001]
for aar in sorted(glob.glob(os.path.join(target, 'aar', '*.aar'))):
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        if 'R.txt' not in names or 'AndroidManifest.xml' not in names:
            continue
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        types = {}
        for line in z.read('R.txt').decode().splitlines():
            parts = line.split(' ', 3)
            if len(parts) < 4:
                continue
            kind, rtype, name, value = parts
            if kind == 'int' and value == '0x0' and rtype != 'styleable':
                value = hex(next_id[0]); next_id[0] += 1
            if kind == 'int[]':
                value = 'new int[] ' + value
            types.setdefault(rtype, []).append('        public static %s %s = %s;' % (kind, name, value))
    if not types:
        continue
    out = os.path.join(target, 'src', *package.split('.'), 'R.java')
    if os.path.exists(out):
        continue
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for rtype, lines in types.items():
            f.write('    public static final class %s {\n%s\n    }\n' % (rtype, '\n'.join(lines)))
        f.write('}\n')
