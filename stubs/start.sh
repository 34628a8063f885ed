#!/usr/bin/env bash
# Builds the plugin and starts the in-process Trino 414 engine with it installed, as a small SQL
# shell on standard input (see stubs/launcher/TrinoLauncher.java). Host names of the file-sync
# servers resolve through stubs/hosts.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath
exec java -Djdk.net.hosts.file=stubs/hosts --add-exports java.base/sun.net.util=ALL-UNNAMED -cp "target/classes:target/test-classes:$(cat target/start.classpath)" TrinoLauncher
