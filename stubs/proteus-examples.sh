#!/usr/bin/env bash
# Stand-in for the base example project's git server: copies stubs/proteus-examples into a git repository
# (at $1, default /tmp/proteus-examples) and points the URL that create_project clones at it,
# with url.<path>.insteadOf in the global git config.
set -euo pipefail
url=https://git.example/sample-org/proteus-examples.git
repo=$(realpath -m "${1:-/tmp/proteus-examples}")
rm -rf "$repo"
cp -r "$(dirname "$0")/proteus-examples" "$repo"
cd "$repo"
git init -q
git add --all
git -c user.name=proteus-examples -c user.email=proteus-examples@localhost commit -q -m "Base example project"
git config --global "url.$repo.insteadOf" "$url"
echo "$url now clones $repo"
