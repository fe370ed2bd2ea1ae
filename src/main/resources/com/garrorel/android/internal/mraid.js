/*
 * GarroRel MRAID 2.0 bridge, served to creatives as mraid.js.
 *
 * Calls go to the SDK as ap-jsbridge://mraid/<method>?<JSON>, the JSON holding the argument as
 * "arg". The first call is "init" with the name of the object the SDK answers on: ready, state,
 * viewable, error and containerChanged.
 */
(function () {
    if (window.mraid) {
        return;
    }

    var BRIDGE = '__mraidBridge';

    var state = 'loading';
    var placementType = 'inline';
    var viewable = false;
    var listeners = {};
    var expandProperties = { useCustomClose: false, isModal: true };
    var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };
    var resizeProperties = {};
    var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
    var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
    var maxSize = { width: 0, height: 0 };
    var screenSize = { width: 0, height: 0 };

    function copy(source, target) {
        for (var key in source) {
            if (source.hasOwnProperty(key)) {
                target[key] = source[key];
            }
        }
        return target;
    }

    // Loads the bridge URL in a short-lived iframe, as the SDK's own script callbacks do.
    function call(method, arg) {
        var params = { action: method, error: BRIDGE + '.callFailed' };
        if (arg !== undefined) {
            params.arg = arg;
        }
        var iframe = document.createElement('iframe');
        iframe.style.display = 'none';
        iframe.setAttribute('src', 'ap-jsbridge://mraid/' + method + '?' + encodeURIComponent(JSON.stringify(params)));
        document.documentElement.appendChild(iframe);
        iframe.parentNode.removeChild(iframe);
    }

    function fire(event) {
        var args = Array.prototype.slice.call(arguments, 1);
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            try {
                list[i].apply(null, args);
            } catch (e) {
                if (window.console) {
                    console.error(e);
                }
            }
        }
    }

    function unsupported(action) {
        fire('error', action + ' is not supported', action);
    }

    // What the SDK calls on the page.
    window[BRIDGE] = {
        ready: function (placement, newState, isViewable) {
            placementType = placement;
            state = newState;
            viewable = isViewable;
            fire('ready');
        },
        state: function (newState) {
            state = newState;
            fire('stateChange', state);
        },
        viewable: function (isViewable) {
            viewable = isViewable;
            fire('viewableChange', viewable);
        },
        error: function (message, action) {
            fire('error', message, action);
        },
        containerChanged: function (isViewable, current, max, def, screen) {
            var resized = current.width !== currentPosition.width || current.height !== currentPosition.height;
            viewable = isViewable;
            currentPosition = current;
            maxSize = max;
            defaultPosition = def;
            screenSize = screen;
            if (resized && state !== 'loading') {
                fire('sizeChange', current.width, current.height);
            }
        },
        // The error callback of a refused call, for example expand or open without a user tap.
        callFailed: function (params) {
            fire('error', 'MRAID call refused', params.action);
        }
    };

    window.mraid = {
        getVersion: function () { return '2.0'; },
        getState: function () { return state; },
        getPlacementType: function () { return placementType; },
        isViewable: function () { return viewable; },

        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            if (listener === undefined) {
                delete listeners[event];
            } else if (list.indexOf(listener) !== -1) {
                list.splice(list.indexOf(listener), 1);
            }
        },

        close: function () {
            if (state === 'expanded') {
                call('collapse');
            } else if (state === 'default') {
                call('hide');
            }
        },
        expand: function (url) { call('expand', url); },
        open: function (url) { call('open', url); },
        playVideo: function (url) { call('open', url); },
        useCustomClose: function (useCustomClose) {
            expandProperties.useCustomClose = useCustomClose;
            call('setExpandProperties', { useCustomClose: useCustomClose });
        },

        getExpandProperties: function () {
            return copy(expandProperties, { width: screenSize.width, height: screenSize.height });
        },
        setExpandProperties: function (properties) {
            copy(properties, expandProperties);
            expandProperties.isModal = true;
            call('setExpandProperties', properties);
        },
        getOrientationProperties: function () { return copy(orientationProperties, {}); },
        setOrientationProperties: function (properties) {
            copy(properties, orientationProperties);
            call('setOrientationProperties', orientationProperties);
        },
        getResizeProperties: function () { return copy(resizeProperties, {}); },
        setResizeProperties: function (properties) { copy(properties, resizeProperties); },
        resize: function () { unsupported('resize'); },

        getCurrentPosition: function () { return copy(currentPosition, {}); },
        getDefaultPosition: function () { return copy(defaultPosition, {}); },
        getMaxSize: function () { return copy(maxSize, {}); },
        getScreenSize: function () { return copy(screenSize, {}); },

        supports: function (feature) { return false; },
        storePicture: function () { unsupported('storePicture'); },
        createCalendarEvent: function () { unsupported('createCalendarEvent'); },

        // GarroRel extension: statusBarHidden, hardwareAcceleration and backgroundColor of the
        // container.
        setContainerAttributes: function (attributes) { call('setContainerAttributes', attributes); }
    };

    call('init', BRIDGE);
})();
