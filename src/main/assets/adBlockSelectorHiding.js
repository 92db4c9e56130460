(function() {
    if (AppJsInterface.isSelectorHidingInjectAlreadyDone(location.href)) {
        return;
    }
    var parent = document.head || document.documentElement;
    if (!parent) {
        return;
    }
    var selectors = JSON.parse(AppJsInterface.getElementHidingSelectors(location.href));
    var exceptions = JSON.parse(AppJsInterface.getElementHidingExceptionSelectors(location.href));
    var rules = [];
    for (var i = 0; i < selectors.length; i++) {
        if (exceptions.indexOf(selectors[i]) < 0) {
            rules.push(selectors[i] + '{display:none!important}');
        }
    }
    if (rules.length > 0) {
        var style = document.createElement('style');
        style.type = 'text/css';
        style.appendChild(document.createTextNode(rules.join('')));
        parent.appendChild(style);
    }
    AppJsInterface.onSelectorHidingInjectDone(location.href);
})();
