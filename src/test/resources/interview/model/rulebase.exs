<interactive-components xml:lang="en-US">
  <screen-set>
    <screen type="Question" id="s_income" title="Income" entity="global">
      <input-control type="Text" attr="t_name" input-type="Textbox">
        <mandatory default="false"/>
      </input-control>
      <input-control type="Number" attr="a_income" input-type="Textbox"/>
    </screen>
    <screen type="Question" id="s_children" title="Children" entity="global">
      <container-control type="Entity" entity="child" rel="children">
        <input-control type="Text" attr="c_name" input-type="Textbox"/>
        <input-control type="Number" attr="c_age" input-type="Textbox"/>
      </container-control>
      <control type="Attachment">
        <internal-properties>
          <property name="upload-id" type="string">docs</property>
        </internal-properties>
      </control>
    </screen>
    <screen type="Question" id="s_summary" title="Summary" entity="global" action="stop" show="always">
      <control type="Label"><caption>The benefit is %a_benefit%.</caption></control>
      <input-control type="Explanation" attr="a_benefit" input-type="Explanation"/>
    </screen>
  </screen-set>
  <screen-order-set>
    <screen-order id="main" entity="global" title="Benefits">
      <goal attribute="a_benefit"/>
      <items>
        <screen ref="s_income"/>
        <screen ref="s_children"/>
        <screen ref="s_summary"/>
      </items>
    </screen-order>
  </screen-order-set>
  <document-set>
    <document id="letter" name="Letter" template="letter.rtf" entity="global">
      <attributes/>
    </document>
    <document id="form" name="Form" template="form.pdf" entity="global">
      <attributes/>
    </document>
  </document-set>
</interactive-components>
