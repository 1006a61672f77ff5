<?xml version="1.0" encoding="UTF-8"?>
<interactive-components xml:lang="en-US">
  <screen-set>
    <screen type="Question" id="s_income" title="Income" entity="global">
      <input-control type="Number" attr="a_income" input-type="Textbox"/>
    </screen>
  </screen-set>
  <screen-order-set>
    <screen-order id="main" entity="global" title="Eligibility">
      <goal attribute="b_eligible"/>
      <items><screen ref="s_income"/></items>
    </screen-order>
  </screen-order-set>
  <document-set/>
</interactive-components>
