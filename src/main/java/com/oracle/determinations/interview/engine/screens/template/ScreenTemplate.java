package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.interview.engine.screens.InterviewScreenType;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.engine.screens.ShowScreenState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One screen of an interview, owning an ordered list of controls. Fields other than id, type and
 * context are filled by package setters after construction.
 */
public final class ScreenTemplate implements ControlTemplateContainer {
  private String title  = "";

  private String id;
  private InterviewScreenType type;
  private boolean isAutomatic = false;
  /**
   * Null until setCustomProperties is called; auto screens set an empty map.
   */
  private Map customProperties;
  private Entity context;
  private List<ControlTemplate> controls = new ArrayList<ControlTemplate>();
  private Attribute screenAttr = null;
  private ScreenAction screenAction = ScreenAction.SUBMIT;
  private ShowScreenState showScreenState = ShowScreenState.RELEVANT;
  private Attribute latitudeAttr = null;
  private Attribute longitudeAttr = null;
  private List<FormAttachmentTemplate> forms = new ArrayList<FormAttachmentTemplate>();
  private List<SignatureAttachmentTemplate> signatures = new ArrayList<SignatureAttachmentTemplate>();

  ScreenTemplate(Entity entity, InterviewScreenType type, String id) {
    this.type = type;
    this.id = id;
    this.context = entity;
  }

  public Attribute getScreenAttribute() { return this.screenAttr; }
  public String getId() { return this.id; }
  public InterviewScreenType getScreenType() { return this.type; }
  public String getTitle() { return this.title; }
  public boolean isAutomatic() { return this.isAutomatic; }
  public Map getCustomProperties() { return this.customProperties; }
  public Entity getContext() { return this.context; }
  /**
   * Read-only view; controls are added only through addControl.
   */
  public List<ControlTemplate> getControls() { return Collections.unmodifiableList(this.controls); }

  /**
   * Sets the container before adding, so every listed control points back at this screen.
   */
  /** The screen's id, which is also its name. */
  public String getName() { return this.id; }

  /** When the screen is shown in a screen order (the same as getShowScreenState). */
  public ShowScreenState getShowScreenCondition() { return this.showScreenState; }

  /** A condition for showing the screen; the screen file gives none, so null. */
  public ConditionalExpressionTemplate getShowScreenExpression() { return null; }

  /** What leaving this screen does; SUBMIT unless the screen file says "stop". */
  public ScreenAction getScreenAction() { return this.screenAction; }

  /** When a screen order shows this screen; RELEVANT unless the screen file says "always". */
  public ShowScreenState getShowScreenState() { return this.showScreenState; }

  /** The attribute that receives the device's latitude when the screen is submitted, or null. */
  public Attribute getLatitudeAttribute() { return this.latitudeAttr; }

  /** The attribute that receives the device's longitude when the screen is submitted, or null. */
  public Attribute getLongitudeAttribute() { return this.longitudeAttr; }

  public List<FormAttachmentTemplate> getFormsToAttach() { return Collections.unmodifiableList(this.forms); }

  public List<SignatureAttachmentTemplate> getSignaturesToAttach() { return Collections.unmodifiableList(this.signatures); }

  void setScreenAction(ScreenAction screenAction) { this.screenAction = screenAction; }

  void setShowScreenState(ShowScreenState showScreenState) { this.showScreenState = showScreenState; }

  void setLatitudeAttribute(Attribute attr) { this.latitudeAttr = attr; }

  void setLongitudeAttribute(Attribute attr) { this.longitudeAttr = attr; }

  void addFormToAttach(FormAttachmentTemplate form) { this.forms.add(form); }

  void addSignatureToAttach(SignatureAttachmentTemplate signature) { this.signatures.add(signature); }

  void addControl(ControlTemplate ctrl) {
    ctrl.setContainer(this);
    this.controls.add(ctrl);
  }

  void setCustomProperties(Map customProperties) { this.customProperties = customProperties; }
  void setAutomatic(boolean automatic) { this.isAutomatic = automatic; }
  void setTitle(String title) { this.title = title; }
  void setScreenAttribute(Attribute attr) { this.screenAttr = attr; }
}
