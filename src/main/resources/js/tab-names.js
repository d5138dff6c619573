/* Xsquash: puts the project's own tab names, when set, on the issue's two SquashTM tab labels. */
(function () {
    var contextPath = location.pathname.replace(/\/browse\/.*$/, '');
    var pluginKey = 'org.bravibex.plugin.jira.Xsquash';

    function rename(moduleKeys, name) {
        if (!name) {
            return;
        }
        moduleKeys.forEach(function (moduleKey) {
            document.querySelectorAll('[data-key="' + pluginKey + ':' + moduleKey + '"] strong').forEach(function (label) {
                label.textContent = name;
            });
        });
    }

    document.addEventListener('DOMContentLoaded', function () {
        var issueKey = document.getElementById('key-val');
        if (!issueKey) {
            return;
        }
        var projectKey = issueKey.textContent.trim().replace(/-\d+$/, '');
        fetch(contextPath + '/rest/xsquash/1.0/project-config/' + encodeURIComponent(projectKey),
            {credentials: 'same-origin', headers: {'Accept': 'application/json'}})
            .then(function (response) {
                return response.status === 200 ? response.json() : null;
            }).then(function (config) {
                if (config) {
                    rename(['test-cases-tabpanel', 'test-cases-count-panel'], config.testCasesTabName);
                    rename(['executions-tabpanel', 'executions-count-panel'], config.executionsTabName);
                }
            });
    });
})();
