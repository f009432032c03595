// Custom update of the stand-in's content, unzipped into the engine folder.
var customUpdate = { version: 1 };
