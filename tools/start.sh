#!/usr/bin/env bash
# The app's start here: builds it, then runs the Dart-side stand-in (stubs/start/dartside/Start.java),
# which starts MainActivity under Robolectric and reads one call a line from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/start.classpath </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false @tools/stand-in.jvmargs -cp "target/test-classes:target/classes:$(cat target/start.classpath)" dartside.Start
