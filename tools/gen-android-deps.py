#!/usr/bin/env python3
"""Generate the flat, fully typed AAR dependency lists of android-deps/pom.xml and
android-test-deps/pom.xml from short seed lists (android-deps/seeds.txt, android-test-deps/seeds.txt).

Why: Gradle-published POMs of AndroidX/Material often refer to AARs without <type>aar</type>
(e.g. foundation-android -> ui-android, material -> appcompat), so Maven looks for .jar files that do not
exist; they also pin exact ranges ([1.7.0]) that only Gradle's "highest version wins" + module metadata can
reconcile. This script walks the POMs itself with highest-version-wins (like Gradle), takes each artifact's
type from its own POM <packaging>, and writes every Android artifact as a direct dependency with
<exclusions>*</exclusions>, so Maven resolves exactly that list. Plain-JVM jars outside the Android groups
(kotlinx-coroutines, guava, ...) are written as ordinary dependencies and Maven resolves their own
transitive jars. org.jetbrains.kotlin:* is left to the kotlin-bom of the parent POM.

Run it after changing a seeds.txt (it downloads missing POMs through `mvn dependency:resolve`), and commit
the regenerated pom.xml files. The build itself never runs it.
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
REPO = os.environ.get('M2_REPO', os.path.expanduser('~/.m2/repository'))
WALK_PREFIXES = ('androidx.', 'com.google.android.', 'com.google.firebase', 'com.google.android.gms')
SKIP_GROUPS = ('org.jetbrains.kotlin',)          # managed by kotlin-bom in the parent POM
MODULES = [('android-deps', 'seeds.txt'), ('android-test-deps', 'seeds.txt')]


def vkey(v):
    """Maven-ish version ordering good enough for AndroidX: 1.2.0-alpha01 < 1.2.0-beta01 < 1.2.0-rc01 < 1.2.0."""
    m = re.match(r'^([0-9.]+)(?:[-.]?(.*))?$', v)
    if not m:
        return ((0,), 0, v)
    nums = tuple(int(x) for x in m.group(1).strip('.').split('.') if x != '')
    while len(nums) > 1 and nums[-1] == 0:
        nums = nums[:-1]
    q = (m.group(2) or '').lower()
    order = {'dev': 0, 'alpha': 1, 'a': 1, 'beta': 2, 'b': 2, 'rc': 3, 'cr': 3, 'm': 1, 'snapshot': -1}
    if q == '' or q in ('final', 'ga', 'release'):
        return (nums, 9, '')
    qm = re.match(r'([a-z]+)[-.]?0*(\d*)', q)
    if qm:
        return (nums, order.get(qm.group(1), 5), qm.group(2).zfill(6) + q)
    return (nums, 5, q)


def strip_range(v):
    v = v.strip()
    if v.startswith('[') or v.startswith('('):
        parts = [p.strip() for p in v.strip('[]()').split(',')]
        return parts[0] or parts[-1]
    return v


def pom_path(g, a, v):
    return os.path.join(REPO, *g.split('.'), a, v, f'{a}-{v}.pom')


def text(el, tag, ns):
    x = el.find(ns + tag)
    return x.text.strip() if x is not None and x.text else None


_pom_cache = {}
WHO = {}  # (g,a) -> set of 'g:a:v' that asked for it (for error messages)


def read_pom(g, a, v):
    key = (g, a, v)
    if key in _pom_cache:
        return _pom_cache[key]
    p = pom_path(g, a, v)
    if not os.path.exists(p):
        return None
    root = ET.parse(p).getroot()
    ns = root.tag[:root.tag.index('}') + 1] if root.tag.startswith('{') else ''
    props = {'project.version': v, 'project.groupId': g, 'pom.version': v}
    pe = root.find(ns + 'properties')
    if pe is not None:
        for c in pe:
            props[c.tag.replace(ns, '')] = (c.text or '').strip()

    def interp(s):
        if s is None:
            return None
        return re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)

    managed = {}
    dm = root.find(ns + 'dependencyManagement')
    if dm is not None and dm.find(ns + 'dependencies') is not None:
        for d in dm.find(ns + 'dependencies'):
            if (text(d, 'scope', ns) or '') == 'import':
                continue
            mv = interp(text(d, 'version', ns))
            managed[(interp(text(d, 'groupId', ns)), interp(text(d, 'artifactId', ns)))] = strip_range(mv) if mv else None
    deps = []
    de = root.find(ns + 'dependencies')
    if de is not None:
        for d in de:
            scope = text(d, 'scope', ns) or 'compile'
            if scope in ('test', 'provided', 'system', 'import') or (text(d, 'optional', ns) or '') == 'true':
                continue
            dg, da = interp(text(d, 'groupId', ns)), interp(text(d, 'artifactId', ns))
            dv = interp(text(d, 'version', ns)) or managed.get((dg, da))
            deps.append(dict(g=dg, a=da, v=strip_range(dv) if dv else None,
                             type=text(d, 'type', ns) or 'jar', classifier=text(d, 'classifier', ns)))
    info = dict(packaging=text(root, 'packaging', ns) or 'jar', managed=managed,
                has_parent=root.find(ns + 'parent') is not None, deps=deps)
    _pom_cache[key] = info
    return info


def fetch_poms(coords):
    """Download the POMs of coords (g, a, v) into the local repository with one Maven run."""
    deps = ''.join(
        f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>'
        f'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
        for g, a, v in sorted(coords))
    pom = ('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
           '<groupId>tmp</groupId><artifactId>pom-fetch</artifactId><version>1</version><packaging>pom</packaging>'
           f'<dependencies>{deps}</dependencies></project>')
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, 'pom.xml'), 'w') as f:
            f.write(pom)
        # -U: retry POMs whose earlier failure is cached in the local repository
        subprocess.run(['mvn', '-q', '-B', '-U', '-f', os.path.join(d, 'pom.xml'), 'dependency:resolve'],
                       capture_output=True, text=True)
    still = [c for c in coords if read_pom(*c) is None]
    if still:
        sys.exit('not served by the registry (choose other versions in seeds.txt):\n  ' +
                 '\n  '.join(f'{g}:{a}:{v}  (asked for by {", ".join(sorted(WHO.get((g, a), ["seed"])))})'
                              for g, a, v in sorted(still)))


FORCED = {}  # (g,a) -> version, from 'bom:' lines (like a Gradle platform: these versions win)
EXCLUDED = set()  # (g,a) from 'exclude:' lines: left out with what only they bring (a stand-in in stubs/ replaces them)


def read_seeds(path):
    seeds = []
    for line in open(path):
        line = line.split('#')[0].strip()
        if not line:
            continue
        parts = line.split(':')
        if parts[0] == 'exclude':
            EXCLUDED.add((parts[1], parts[2]))
        elif parts[0] == 'bom':
            g, a, v = parts[1:4]
            if read_pom(g, a, v) is None:
                fetch_poms({(g, a, v)})
            for (mg, ma), mv in read_pom(g, a, v)['managed'].items():
                if mv:
                    FORCED[(mg, ma)] = mv
        else:
            seeds.append((parts[0], parts[1], parts[2]))
    for g, a, v in seeds:   # a seed's own version wins over a BOM's (material3-window-size-class is served at 1.1.2 only)
        FORCED[(g, a)] = v
    return seeds


def walkable(g, info):
    return info is not None and not info['has_parent'] and (g.startswith(WALK_PREFIXES) or info['packaging'] == 'aar')


def resolve(seeds):
    """Highest-version-wins closure. Returns {(g,a): version} and {(g,a): set of (g,a) children}."""
    selected = {}
    for g, a, v in seeds:
        if (g, a) not in selected or vkey(v) > vkey(selected[(g, a)]):
            selected[(g, a)] = v
    for _ in range(50):
        missing = set()
        requested = {ga: v for ga, v in selected.items() if ga in {(s[0], s[1]) for s in seeds}}
        for g, a, v in seeds:
            requested[(g, a)] = max(requested.get((g, a), v), v, key=vkey)
        edges, seen, queue, constraints = {}, set(), [(s[0], s[1]) for s in seeds], {}
        while queue:
            ga = queue.pop()
            if ga in seen:
                continue
            seen.add(ga)
            v = FORCED.get(ga) or selected.get(ga) or requested[ga]
            if ga in selected and vkey(requested.get(ga, v)) > vkey(v):
                v = requested[ga]
            info = read_pom(ga[0], ga[1], v)
            if info is None:
                missing.add((ga[0], ga[1], v))
                continue
            edges[ga] = set()
            if not walkable(ga[0], info):
                continue
            # Gradle module-metadata constraints (e.g. 'all of androidx.lifecycle at one version') are
            # exported into the POM's <dependencyManagement>: apply them to nodes that are in the graph.
            for cga, cv in info['managed'].items():
                if cv and cga[0].startswith(WALK_PREFIXES):
                    for suffix in ('', '-android', '-jvm'):   # a multiplatform root constrains its variants too
                        k = (cga[0], cga[1] + suffix)
                        constraints[k] = max(constraints.get(k, cv), cv, key=vkey)
            for d in info['deps']:
                if d['g'] in SKIP_GROUPS or d['v'] is None or (d['g'], d['a']) in EXCLUDED:
                    continue
                dga = (d['g'], d['a'])
                edges[ga].add(dga)
                requested[dga] = max(requested.get(dga, d['v']), d['v'], key=vkey)
                WHO.setdefault(dga, set()).add(f'{ga[0]}:{ga[1]}:{v}->{d["v"]}')
                queue.append(dga)
        new_sel = {ga: FORCED.get(ga, max(requested[ga], constraints.get(ga, requested[ga]), key=vkey)) for ga in seen}
        if missing:
            print(f'fetching {len(missing)} POMs ...', file=sys.stderr)
            fetch_poms(missing)
            selected = new_sel
            continue
        # POMs of newly selected versions may be missing too
        miss2 = {(g, a, v) for (g, a), v in new_sel.items() if read_pom(g, a, v) is None}
        if miss2:
            fetch_poms(miss2)
        if new_sel == selected:
            return selected, edges
        selected = new_sel
    sys.exit('no fixpoint after 50 rounds')


def reach(starts, edges):
    out, q = set(), list(starts)
    while q:
        x = q.pop()
        if x in out:
            continue
        out.add(x)
        q.extend(edges.get(x, ()))
    return out


def dep_xml(g, a, v):
    info = read_pom(g, a, v)
    typ = 'aar' if info['packaging'] == 'aar' else None
    t = f'<type>{typ}</type>' if typ else ''
    if walkable(g, info):
        return (f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}'
                f'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
    # a plain jar's own Android dependencies (kotlinx-coroutines-play-services -> play-services-tasks as jar) are
    # in the list already, typed: keep Maven from asking for them again as jars
    ex = ''.join(f'<exclusion><groupId>{x}</groupId><artifactId>*</artifactId></exclusion>'
                 for x in ('com.google.android.gms', 'com.google.firebase'))
    return (f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}'
            f'<exclusions>{ex}</exclusions></dependency>')


def main():
    seeds_by_mod = [(m, read_seeds(os.path.join(ROOT, m, s))) for m, s in MODULES]
    all_seeds = [s for _, ss in seeds_by_mod for s in ss]
    selected, edges = resolve(all_seeds)
    # res precedence for aapt (first wins): a library before the libraries it depends on, like AGP
    order, done = [], set()

    def visit(ga):
        if ga in done:
            return
        done.add(ga)
        for c in sorted(edges.get(ga, ())):
            visit(c)
        order.append(ga)
    for g, a, _ in seeds_by_mod[0][1]:
        visit((g, a))
    with open(os.path.join(ROOT, 'android-deps', 'aar-order.txt'), 'w') as f:
        f.write('# generated by tools/gen-android-deps.py: AARs in aapt -S order (dependents first)\n')
        for g, a in reversed(order):
            f.write(f'{g}.{a}-{selected[(g, a)]}\n')
    taken = set()
    for mod, seeds in seeds_by_mod:
        nodes = sorted(reach([(s[0], s[1]) for s in seeds], edges) - taken)
        taken |= set(nodes)
        body = '\n'.join(dep_xml(g, a, selected[(g, a)]) for g, a in nodes)
        pom = os.path.join(ROOT, mod, 'pom.xml')
        s = open(pom).read()
        s2 = re.sub(r'(<!-- GENERATED-BEGIN[^>]*-->\n).*?(\s*<!-- GENERATED-END -->)',
                    lambda m: m.group(1) + body + m.group(2), s, flags=re.S)
        open(pom, 'w').write(s2)
        n_aar = body.count('<type>aar</type>')
        print(f'{mod}: {len(nodes)} dependencies ({n_aar} AARs)')


if __name__ == '__main__':
    main()
