// Live results on the local network: follows the desk's change counter and asks it for the results table.
// The first request uses the same defaults as the desk's own results view.
var resultsConfig = {
  shouldScoreByDay: true,
  showPlace: true,
  showPlaceDiff: true,
  ignoreNoTime: true,
  fastestTimeBackgroundColor: "#211C84",
  fastestTimeTextColor: "#fff",
  fastestTimeInGroupBackgroundColor: "#211C84",
  fastestTimeInGroupTextColor: "#fff",
  sorts: []
};
var lastChangeCount = null;

function setTimingStatus(text) {
  document.getElementById("timing-status").textContent = text;
}

function loadResultsTable() {
  var request = new XMLHttpRequest();
  request.open("POST", "/results-table");
  request.onload = function () {
    if (request.status !== 200) {
      setTimingStatus("Could not load the results (" + request.status + ").");
      return;
    }
    var results = document.querySelector(".event-results");
    results.innerHTML = request.responseText;
    bindResultsControls(results);
    setTimingStatus("Updated at " + new Date().toLocaleTimeString());
  };
  request.onerror = function () {
    setTimingStatus("The timing desk can't be reached.");
  };
  request.send(JSON.stringify(resultsConfig));
}

function checkForChanges() {
  var request = new XMLHttpRequest();
  request.open("GET", "/change-counter");
  request.onload = function () {
    if (request.status !== 200) {
      return;
    }
    var count = JSON.parse(request.responseText).id;
    if (count !== lastChangeCount) {
      lastChangeCount = count;
      loadResultsTable();
    }
  };
  request.onerror = function () {
    setTimingStatus("The timing desk can't be reached.");
  };
  request.send();
}

// The returned table carries its own controls: each change asks for the table again.
function bindResultsControls(results) {
  var day = results.querySelector("select[name=dateFilter]");
  if (day) {
    day.onchange = function () {
      resultsConfig.dateFilter = JSON.parse(day.value);
      loadResultsTable();
    };
  }
  results.querySelectorAll(".options input[type=checkbox]").forEach(function (box) {
    box.onchange = function () {
      var prefix = "useModifierType-";
      if (box.name.indexOf(prefix) === 0) {
        resultsConfig.useModifierType = box.checked ? box.name.substring(prefix.length) : null;
      } else {
        resultsConfig[box.name] = box.checked;
      }
      loadResultsTable();
    };
  });
  results.querySelectorAll("th[data-type]").forEach(function (th) {
    th.onclick = function () {
      var type = th.getAttribute("data-type");
      var sorts = resultsConfig.sorts;
      var ascending = sorts.length > 0 && sorts[0].type === type && sorts[0].dir === "ASC";
      resultsConfig.sorts = [{type: type, dir: ascending ? "DESC" : "ASC"}];
      resultsConfig.doSorting = true;
      loadResultsTable();
    };
  });
}

function initResultsTable() {
  setTimingStatus("Loading...");
  checkForChanges();
  setInterval(checkForChanges, 3000);
}
