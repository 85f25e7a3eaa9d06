// Player for presentation bundles.
function play() {}
