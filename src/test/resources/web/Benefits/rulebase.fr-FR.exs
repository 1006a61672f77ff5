<interactive-components xml:lang="fr-FR">
  <screen-set>
    <screen type="Question" id="s_income" title="Revenu" entity="global">
      <control type="Image">
        <internal-properties><property name="file-name" type="string">logo.png</property></internal-properties>
      </control>
      <input-control type="Text" attr="t_name" input-type="Textbox">
        <mandatory default="false"/>
      </input-control>
      <input-control type="Number" attr="a_income" input-type="Textbox"/>
    </screen>
    <screen type="Question" id="s_docs" title="Pièces" entity="global" show="always">
      <control type="Attachment">
        <caption>Justificatif de revenu</caption>
        <internal-properties>
          <property name="upload-id" type="string">docs</property>
        </internal-properties>
      </control>
    </screen>
    <screen type="Question" id="s_summary" title="Résumé" entity="global" action="stop" show="always">
      <control type="Label"><caption>La prestation est de %a_benefit%.</caption></control>
      <document-control document-id="letter">
        <caption>Your letter</caption>
        <internal-properties>
          <property name="document-type" type="string">html</property>
          <property name="document-disposition" type="string">inline</property>
          <property name="document-file-name" type="string">letter</property>
        </internal-properties>
      </document-control>
      <control type="Captcha"><caption>Type the characters you see</caption></control>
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
