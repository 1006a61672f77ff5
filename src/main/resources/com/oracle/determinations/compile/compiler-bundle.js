// STAND-IN for the policy model compiler bundle (compiler-bundle.js). The real bundle, which
// compiles a project's JSON into a policy model, is not part of this source tree and no package
// registry serves it. This plain stand-in compiles nothing: it lets RulebaseCompiler.compileModule
// run and report errors. It accepts a project JSON object whose "files" member already holds the
// policy model files (name -> text, or folder name -> object of the same shape, e.g.
// {"files": {"rulebase.xml": "...", "scripts": {"a.js": "..."}}}) and returns those files as the
// model. A web-rules module definition (inputContract, outputContract, rules) gives its text rule
// documents as the files, with its contracts as the model's contract.json and the interview
// theme's appearance.properties and, for each locale's sentence text (rulebase[.<locale>].stxt),
// the screens file (rulebase[.<locale>].exs, with no screens) that every compiled model carries.
// Anything else comes back as compile errors with no model.
(function () {
    function error(location, message) {
        return { location: location, message: message };
    }

    function checkFiles(files, path, errors) {
        for (var name in files) {
            var value = files[name];
            if (typeof value === 'object' && value !== null && !Array.isArray(value)) {
                checkFiles(value, path.concat([name]), errors);
            } else if (typeof value !== 'string') {
                errors.push(error(path.concat([name]), 'File content must be text'));
            }
        }
    }

    return {
        parseJson: function (json) {
            return JSON.parse(json);
        },

        buildProjectJson: function (projectJson) {
            var project;
            try {
                project = JSON.parse(projectJson);
            } catch (e) {
                return { rulebase: null, errors: [error(null, 'Invalid project JSON: ' + e.message)] };
            }
            if (project !== null && typeof project === 'object' && project.files === undefined && typeof project.rules === 'object') {
                project.files = Object.assign({'interview-theme/configuration/appearance.properties': 'allow-random-access=false\n'},
                    project.rules, {'contract.json': JSON.stringify({version: '1.0',
                    interfaces: [{name: '', input: project.inputContract, output: project.outputContract}]})});
                for (var name in project.files) {
                    var stxt = /^rulebase((\.[^.]+)?)\.stxt$/.exec(name), lang = /xml:lang="([^"]*)"/.exec(project.files[name]);
                    if (stxt && lang && project.files['rulebase' + stxt[1] + '.exs'] === undefined) {
                        project.files['rulebase' + stxt[1] + '.exs'] = '<interactive-components xml:lang="' + lang[1]
                            + '"><screen-set/><screen-order-set/><document-set/></interactive-components>';
                    }
                }
            }
            if (project === null || typeof project !== 'object' || typeof project.files !== 'object' || project.files === null) {
                return { rulebase: null, errors: [error(['files'],
                    'This build has a stand-in compiler bundle: it does not compile projects, it only packages the policy model files given under "files"')] };
            }
            var errors = [];
            checkFiles(project.files, ['files'], errors);
            if (typeof project.files['rulebase.xml'] !== 'string') {
                errors.push(error(['files', 'rulebase.xml'], 'The policy model has no rulebase.xml'));
            }
            return { rulebase: errors.length === 0 ? project.files : null, errors: errors };
        }
    };
})()
