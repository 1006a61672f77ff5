<?xml version="1.0" encoding="UTF-8"?>
<interactive-components xml:lang="en-US">
  <screen-set>
    <screen type="Question" id="s_income" title="Income" entity="global">
      <input-control type="Number" attr="a_income" input-type="TextBox"/>
    </screen>
    <screen type="Question" id="s_children" title="Children" entity="global">
      <container-control type="Entity" entity="child" rel="children">
        <internal-properties><property name="display-style" type="string">portrait</property></internal-properties>
        <input-control type="Text" attr="c_name" input-type="TextBox"/>
        <input-control type="Number" attr="c_age" input-type="TextBox"/>
      </container-control>
    </screen>
    <screen type="Question" id="s_summary" title="Summary" entity="global" action="stop" show="always">
      <control type="Label"><caption>The benefit is %a_benefit%.</caption></control>
    </screen>
  </screen-set>
  <screen-order-set>
    <screen-order id="main" entity="global" title="Benefits">
      <goal attribute="a_benefit"/>
      <items>
        <folder><caption>Details</caption><items><screen ref="s_income"/><screen ref="s_children"/></items></folder>
        <folder><caption>Result</caption><items><screen ref="s_summary"/></items></folder>
      </items>
    </screen-order>
  </screen-order-set>
  <document-set/>
</interactive-components>
