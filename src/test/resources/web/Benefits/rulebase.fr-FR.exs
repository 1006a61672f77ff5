<interactive-components xml:lang="fr-FR">
  <screen-set>
    <screen type="Question" id="s_income" title="Revenu" entity="global">
      <input-control type="Text" attr="t_name" input-type="Textbox">
        <mandatory default="false"/>
      </input-control>
      <input-control type="Number" attr="a_income" input-type="Textbox"/>
    </screen>
    <screen type="Question" id="s_docs" title="Pièces" entity="global" show="always">
      <control type="Attachment">
        <caption>Justificatif de revenu</caption>
        <mandatory default="false"/>
        <internal-properties>
          <property name="upload-id" type="string">docs</property>
        </internal-properties>
      </control>
    </screen>
    <screen type="Question" id="s_summary" title="Résumé" entity="global" action="stop" show="always">
      <control type="Label"><caption>La prestation est de %a_benefit%.</caption></control>
    </screen>
  </screen-set>
  <screen-order-set>
    <screen-order id="main" entity="global" title="Prestations">
      <goal attribute="a_benefit"/>
      <items>
        <screen ref="s_income"/>
        <screen ref="s_docs"/>
        <screen ref="s_summary"/>
      </items>
    </screen-order>
  </screen-order-set>
  <document-set>
    <document id="letter" name="Letter" template="letter.rtf" entity="global">
      <attributes/>
    </document>
  </document-set>
</interactive-components>
