cordova.define('cordova/plugin_list', function(require, exports, module) {
  // The framework's plugins are native only (registered in res/xml/config.xml); no JS modules.
  module.exports = [];
  module.exports.metadata = {};
});
