// RuleScript(a_bonus) <- (a_income)
function calculateBonus(global) {
    if (global.a_income !== undefined) {
        global.a_bonus = global.a_income * 0.1;
    }
}
