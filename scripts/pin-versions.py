#!/usr/bin/env python3
"""Dev-time helper (NOT part of `mvn test`): make Maven resolve an AndroidX graph the way Gradle would.

Three Maven-vs-AndroidX problems, all fixed by generated <dependencyManagement> entries in pom.xml
(between BEGIN PINS / END PINS), so the build itself stays plain Maven:
 1. AndroidX POMs pin siblings of an "atomic group" with hard ranges like [1.13.0]; two different
    hard ranges = "Could not resolve version conflict". -> pin that artifact.
 2. Maven takes the NEAREST version, Gradle the HIGHEST. -> pin everything that
    maven-enforcer's requireUpperBoundDeps reports to the highest version seen.
 3. Some POMs (Robolectric's, older AndroidX) name an AAR without <type>aar</type>, so Maven looks
    for a .jar that does not exist. -> exclude it under the direct dependency that brings it and add
    it back as a direct <type>aar</type> dependency (generated under BEGIN AARS / END AARS).
A version is the one of its group in GROUP_VERSIONS, else the highest one seen.
Usage: python3 scripts/pin-versions.py   (from the project dir; run it again after changing deps)
"""
import re, subprocess, sys, pathlib

UNAVAILABLE = {  # named by some POM but served by no registry we reach: excluded, not re-added
    ("dev.chrisbanes.haze", "haze-utils-android"),
    ("org.jetbrains.kotlin", "kotlin-stdlib-common"),  # no jar at 2.x: metadata only
}
GROUP_VERSIONS = {  # groups we want at one known version
    "androidx.compose.ui": "${compose.version}",
    "androidx.compose.runtime": "${compose.version}",
    "androidx.compose.foundation": "${compose.version}",
    "androidx.compose.animation": "${compose.version}",
    "androidx.compose.material3": "${material3.version}",
    "androidx.activity": "${activity.version}",
    "androidx.lifecycle": "${lifecycle.version}",
    "org.jetbrains.kotlin": "${kotlin.version}",
}

POM = pathlib.Path("pom.xml")
M2 = pathlib.Path.home() / ".m2/repository"
GAV = re.compile(r"([A-Za-z0-9_.\-]+):([A-Za-z0-9_.\-]+):(jar|aar):(\[[^\]]*\]|[A-Za-z0-9_.\-]+)")


def vkey(v):
    parts = re.split(r"[.\-]", clean(v))
    out = []
    for p in parts:
        if p.isdigit():
            out.append((3, int(p)))
        else:
            m = re.match(r"(alpha|beta|rc)(\d*)", p)
            out.append((1, ["alpha", "beta", "rc"].index(m.group(1)) * 1000 + int(m.group(2) or 0)) if m else (0, 0))
    return out


def clean(v):
    return v.strip("[]()").split(",")[0]


def props():
    return dict(re.findall(r"<([A-Za-z0-9.\-]+)>([^<$]*)</\1>", POM.read_text().split("<properties>")[1].split("</properties>")[0]))


def resolve(v):
    return re.sub(r"\$\{(.*?)\}", lambda m: props()[m.group(1)], v)


def section(name):
    t = POM.read_text()
    return t[t.index(f"<!-- BEGIN {name} -->"):t.index(f"<!-- END {name} -->")]


def put_section(name, body):
    t = POM.read_text()
    s, e = t.index(f"<!-- BEGIN {name} -->"), t.index(f"<!-- END {name} -->")
    POM.write_text(t[:s] + f"<!-- BEGIN {name} -->\n" + body + "      " + t[e:])


def read_state():
    pins, excl = {}, {}
    for blk in re.findall(r"<dependency>.*?</dependency>", section("PINS"), re.S):
        g, a, v, t = (re.search(f"<{k}>(.*?)</{k}>", blk).group(1) for k in ("groupId", "artifactId", "version", "type"))
        pins.setdefault((g, a), [v, set()])[1].add(t)
        ex = re.findall(r"<exclusion><groupId>(.*?)</groupId><artifactId>(.*?)</artifactId></exclusion>", blk)
        if ex:
            excl[(g, a, t)] = set(ex)
    aars = {}
    for blk in re.findall(r"<dependency>.*?</dependency>", section("AARS"), re.S):
        g, a, s = (re.search(f"<{k}>(.*?)</{k}>", blk).group(1) for k in ("groupId", "artifactId", "scope"))
        aars[(g, a)] = s
    return pins, excl, aars


def write_state(pins, excl, aars):
    lines = []
    keys = {(g, a, t) for (g, a), (v, ts) in pins.items() for t in ts} | set(excl)
    for g, a, t in sorted(keys):
        v = pins[(g, a)][0]
        ex = "".join(f"<exclusion><groupId>{eg}</groupId><artifactId>{ea}</artifactId></exclusion>" for eg, ea in sorted(excl.get((g, a, t), ())))
        ex = f"<exclusions>{ex}</exclusions>" if ex else ""
        lines.append(f"      <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>{ex}</dependency>\n")
    put_section("PINS", "".join(lines))
    put_section("AARS", "".join(
        f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><type>aar</type><scope>{s}</scope></dependency>\n"
        for (g, a), s in sorted(aars.items())))


def choose(g, a, versions, pins):
    if g in GROUP_VERSIONS:
        return GROUP_VERSIONS[g]
    cands = [v for v in versions] + ([resolve(pins[(g, a)][0])] if (g, a) in pins else [])
    return clean(max(cands, key=vkey))


def mvn(*args):
    r = subprocess.run(["mvn", "-B", *args], capture_output=True, text=True)
    return r.returncode, r.stdout + r.stderr


def direct_deps():
    t = POM.read_text()
    body = t.split("</dependencyManagement>")[1]
    out = {}
    for blk in re.findall(r"<dependency>.*?</dependency>", body, re.S):
        g = re.search(r"<groupId>(.*?)</groupId>", blk).group(1)
        a = re.search(r"<artifactId>(.*?)</artifactId>", blk).group(1)
        tm = re.search(r"<type>(.*?)</type>", blk)
        vm = re.search(r"<version>(.*?)</version>", blk)
        out[(g, a)] = (tm.group(1) if tm else "jar", vm.group(1) if vm else None)
    return out


def tree():
    rc, out = mvn("dependency:tree", "-Dscope=test")
    return rc, out


def main():
    pins, excl, aars = read_state()
    for rnd in range(300):
        rc, out = tree()
        m = re.search(r"Could not resolve version conflict among \[(.*)\]", out)
        if m:  # problem 1
            lasts = [GAV.findall(c)[-1] for c in m.group(1).split(", ")]
            g, a = lasts[0][0], lasts[0][1]
            v = choose(g, a, [l[3] for l in lasts], pins)
            pins.setdefault((g, a), [v, set()])[0] = v
            pins[(g, a)][1].update(l[2] for l in lasts)
            print(f"range conflict: {g}:{a} -> {v}", flush=True)
            write_state(pins, excl, aars)
            continue
        if rc != 0:
            sys.exit(out[-4000:])
        # parse the tree: depth-1 ancestor and scope of every node
        nodes = []
        top = None
        for line in out.splitlines():
            mm = re.match(r"\[INFO\] ([| ]*)[+\\]- (.*)$", line)
            if not mm:
                continue
            depth = len(mm.group(1)) // 3 + 1
            parts = mm.group(2).split(" ")[0].split(":")
            g, a, t, v, s = parts[0], parts[1], parts[2], parts[-2], parts[-1]
            if depth == 1:
                top = (g, a, t)
            nodes.append((g, a, t, v, s, top, depth))
        # problem 3: which jar-typed nodes have no jar?
        rc2, out2 = mvn("dependency:resolve", "-Dscope=test")
        mm = re.search(r"The following artifacts could not be resolved: (.*?): ", out2)
        if rc2 != 0 and not mm:
            if "Could not find artifact" in out2:
                mm = re.search(r"Could not find artifact (\S+)", out2)
            elif re.search(r"SNAPSHOT: (\S+) was not found", out2):
                mm = re.search(r"SNAPSHOT: (\S+) was not found", out2)
            else:
                sys.exit(out2[-4000:])
        if mm:
            missing = {tuple(x.split(":")[:2]) for x in mm.group(1).split(", ")}
            for g, a, t, v, s, top, depth in nodes:
                if (g, a) in missing and (t == "jar" or (g, a) in UNAVAILABLE):
                    tg, ta, tt = top
                    if depth > 1:
                        excl.setdefault((tg, ta, tt), set()).add((g, a))
                        if (tg, ta) not in pins:
                            dv = direct_deps().get((tg, ta), (None, None))[1]
                            pins[(tg, ta)] = [dv, {tt}]
                    if (g, a) in UNAVAILABLE or (g, a) in direct_deps():
                        continue
                    order = ["test", "provided", "runtime", "compile"]
                    old = aars.get((g, a), "test")
                    aars[(g, a)] = max(old, s, key=order.index)
                    pins.setdefault((g, a), [choose(g, a, [v], pins), set()])[1].add("aar")
                    print(f"jar-typed AAR: {g}:{a} under {tg}:{ta} -> direct aar, scope {aars[(g, a)]}", flush=True)
            write_state(pins, excl, aars)
            continue
        # problem 2
        rc3, out3 = mvn("org.apache.maven.plugins:maven-enforcer-plugin:3.5.0:enforce", "-Denforcer.rules=requireUpperBoundDeps")
        if rc3 == 0:
            # problem 4: Gradle also honours the <dependencyManagement> of AndroidX POMs (their
            # "constraints": the other members of a group at the same version); Maven ignores it.
            resolved = {(n[0], n[1]): n[3] for n in nodes}
            wanted = {}
            for (g, a), v in resolved.items():
                pom = M2 / g.replace(".", "/") / a / v / f"{a}-{v}.pom"
                if not pom.exists():
                    continue
                txt = pom.read_text()
                if "<dependencyManagement>" not in txt:
                    continue
                dm = txt.split("<dependencyManagement>")[1].split("</dependencyManagement>")[0]
                for blk in re.findall(r"<dependency>.*?</dependency>", dm, re.S):
                    cg = re.search(r"<groupId>(.*?)</groupId>", blk).group(1)
                    ca = re.search(r"<artifactId>(.*?)</artifactId>", blk).group(1)
                    cv = re.search(r"<version>(.*?)</version>", blk)
                    if cv and (cg, ca) in resolved and "$" not in cv.group(1):
                        wanted.setdefault((cg, ca), []).append(cv.group(1))
            changed = False
            for (g, a), vs in wanted.items():
                v = choose(g, a, vs + [resolved[(g, a)]], pins)
                if resolve(v) != resolved[(g, a)] and vkey(resolve(v)) > vkey(resolved[(g, a)]):
                    types = {n[2] for n in nodes if (n[0], n[1]) == (g, a)}
                    old = pins.get((g, a), [None, set()])
                    pins[(g, a)] = [v, old[1] | types]
                    changed = True
                    print(f"constraint: {g}:{a} {resolved[(g, a)]} -> {v}", flush=True)
            for n in nodes:  # whole groups in GROUP_VERSIONS
                if n[0] in GROUP_VERSIONS and resolve(GROUP_VERSIONS[n[0]]) != n[3]:
                    old = pins.get((n[0], n[1]), [None, set()])
                    pins[(n[0], n[1])] = [GROUP_VERSIONS[n[0]], old[1] | {n[2]}]
                    changed = True
                    print(f"group: {n[0]}:{n[1]} {n[3]} -> {GROUP_VERSIONS[n[0]]}", flush=True)
            write_state(pins, excl, aars)
            if not changed:
                break
            continue
        errs = re.findall(r"Require upper bound dependencies error for ([^:\s]+):([^:\s]+):([^\s]+)", out3)
        if not errs:
            sys.exit(out3[-4000:])
        changed = False
        for g, a, _ in errs:
            vs = re.findall(re.escape(f"{g}:{a}:") + r"(?:(?:jar|aar):)?([0-9][A-Za-z0-9_.\-]*)", out3)
            v = choose(g, a, vs, pins)
            types = {n[2] for n in nodes if (n[0], n[1]) == (g, a)} or {"jar"}
            old = pins.get((g, a), [None, set()])
            if old[0] != v or not types <= old[1]:
                pins[(g, a)] = [v, old[1] | types]
                changed = True
                print(f"upper bound: {g}:{a} -> {v}", flush=True)
        write_state(pins, excl, aars)
        if not changed:
            sys.exit("no progress:\n" + out3[-4000:])
    print("done:", len(pins), "pinned artifacts,", len(aars), "re-added AARs")


if __name__ == "__main__":
    main()
