/* Xsquash project administration: loads and saves the project's configuration. */
(function () {
    var contextPath = location.pathname.replace(/\/plugins\/servlet\/.*$/, '');
    var api = contextPath + '/rest/xsquash/1.0/project-config';

    document.addEventListener('DOMContentLoaded', function () {
        var form = document.getElementById('xsquash-project-form');
        if (!form) {
            return;
        }
        var message = document.getElementById('xsquash-message');
        var projectKey = form.elements.projectKey.value;
        fetch(api + '/' + encodeURIComponent(projectKey), {credentials: 'same-origin', headers: {'Accept': 'application/json'}})
            .then(function (response) {
                return response.status === 200 ? response.json() : null;
            }).then(function (config) {
                if (config) {
                    form.elements.serverUuid.value = config.serverUuid;
                    form.elements.activated.checked = config.isActivated;
                    form.elements.testCasesTabName.value = config.testCasesTabName || '';
                    form.elements.executionsTabName.value = config.executionsTabName || '';
                }
            });
        form.addEventListener('submit', function (event) {
            event.preventDefault();
            fetch(api, {
                method: 'PUT',
                credentials: 'same-origin',
                headers: {'Content-Type': 'application/json', 'Accept': 'application/json'},
                body: JSON.stringify({
                    projectKey: projectKey,
                    serverUuid: form.elements.serverUuid.value,
                    isActivated: form.elements.activated.checked,
                    testCasesTabName: form.elements.testCasesTabName.value,
                    executionsTabName: form.elements.executionsTabName.value
                })
            }).then(function (response) {
                message.textContent = response.ok ? message.dataset.saved : response.status + ' ' + response.statusText;
            });
        });
    });
})();
