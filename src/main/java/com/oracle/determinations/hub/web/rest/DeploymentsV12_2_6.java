/*
 * Serves the 12.2.6 deployments collection: it lists deployments, creates them in bulk by POST,
 * and resolves one deployment by name into a DeploymentV12_2_6 child. Each entry point first puts
 * an audit on the request and reads the caller's permission context. Failures are turned into REST
 * exceptions, and the audit is marked failed only for permission errors. One DeploymentsAPI bound
 * to version 12.2.6 is shared by this collection and every child it builds. A POST creates every
 * deployment named in the request and then answers with a read of those same names.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.ProjectNotFoundException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeploymentsV12_2_6 extends CollectionResource {

  private static final Logger LOG = LogManager.getLogger(DeploymentsV12_2_6.class);

  static final String DEPLOYMENTS = "deployments";
  /**
   * Starts from the default response codes per method and adds 409 to POST.
   */
  static final Map<RESTRequest.Method, Map<String, String>> RESPONSES =
      ResponseUtils.defaultResourceResponseMethods()
        .addResponseCodes(RESTRequest.Method.POST, 409)
        .build();
  /**
   * Allows only GET and POST on the collection, gives no extra method descriptions, and uses
   * DeploymentV12_2_6.DESCRIPTOR to describe each member.
   */
  static final CollectionResourceDescriptor DESCRIPTOR =
      new CollectionResourceDescriptor(DEPLOYMENTS,
          DEPLOYMENTS,
          "Deployments management", Collections.<RESTRequest.Method, String>emptyMap(), Collections.<RESTRequest.Method, String>emptyMap(),
          DeploymentV12_2_6.DESCRIPTOR, EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.POST), RESPONSES);

  /**
   * Stays at 12.2.6 whichever version resource built this collection, and is passed to every child
   * deployment.
   */
  private final DeploymentsAPI deployAPI = new DeploymentsAPI(new APIVersion("12.2.6"));

  public DeploymentsV12_2_6(String resourceName, Resource parent) {
    super(resourceName, parent);
  }

  @Override
  protected CollectionResourceDescriptor getResourceDescriptor() {
    return DESCRIPTOR;
  }

  @Override
  protected boolean hideProperty(Property property) {
    return false;
  }

  @Override
  public ArrayList<Resource> getAllCollectionInstances(RESTRequest request)
  {
    Audit audit = new Audit("Read all deployments", "Cannot read all deployments", AuditObjectType.DEPLOYMENT, AuditOperation.READ);
    request.setAudit(audit);
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    audit.setAuthentication(ctx);
    try {
      DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();
      PermissionService permissionService = ServiceLocator.getInstance().getPermissionService();
      // The general view check runs before anything is listed; if it fails, the
      // HubPermissionException catch marks the audit failed and no summaries are read.
      permissionService.assertPermission(ctx, SecuredOperation.VIEW_DEPLOYMENT_DETAIL);
      request.hasExpand("logs");
      ArrayList<Resource> instances = new ArrayList<Resource>();

      for (Deployment d : deploymentService.getAllDeploymentSummaries(ctx))
      {
        if (d.isDeleted()) { continue; } // Ignore deleted deployments
        
        // Passing the general check does not expose every deployment: each one is kept only if the
        // caller may view that specific target, so the result can be shorter than the summaries.
        if (permissionService.hasPermissionForTarget(ctx, SecuredOperation.VIEW_DEPLOYMENT_DETAIL, d))
        {
          instances.add(new DeploymentV12_2_6(d.getName(), this, deployAPI, d));
        }
      }
      audit.setSuccess();

      return instances;
    } catch (HubPermissionException ex) {
      audit.setFail(ex);
      throw request.getRESTException(ex);
    } catch (Exception ex) {
      // Other failures are converted without touching the audit, so only permission errors are
      // recorded as audit failures.
      throw request.getRESTException(ex);
    }
  }

  @Override
  protected void dispatchPost(RESTRequest request)
  {
    Audits audits = new Audits();
    request.setAudit(audits);
    // The creation step's entry; audits.current() in the permission catch refers to whichever
    // entry was added last, which is this one until later adds.
    Audit audit = audits.add(new Audit("", "Cannot create deployments", AuditObjectType.DEPLOYMENT, AuditOperation.CREATE));
    
    try
    {
      PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
      audit.setAuthentication(ctx);
      
      Set<String> collectionSet = DeploymentsAPI.getAllCollectionNames();
      // Keys are deployment names, and the same key set later drives the read-back, so a name
      // missing here is neither created nor returned.
      Map<String, DeploymentData> deployments = deployAPI.createDeploymentsFromRequest(collectionSet, request);
      // cache of the enforced channels per collection, shared across all deployments being created
      Map<String, EnumSet<DeploymentChannel>> enforcedChannelCache = new HashMap<String, EnumSet<DeploymentChannel>>();
      
      // The enforced-channel cache and the audit list go to every call, so channel lookups per
      // collection are shared across the whole batch and each creation can add its own audit
      // entry.
      for (Map.Entry<String, DeploymentData> entry : deployments.entrySet())
      {
        deployAPI.createDeployment(entry.getKey(), entry.getValue(), request, enforcedChannelCache, audits);
      }
      
      request.setResponseCode(RESTRequest.ResponseCode.CREATED);
      audits.add(new Audit("", "Cannot read created deployments", AuditObjectType.DEPLOYMENT, AuditOperation.READ));
      try
      {
        // Reads back exactly the names just created, under a separate read entry, so a failed read
        // is told apart from a failed creation.
        dispatchGetOnRange(deployments.keySet().toArray(new String[deployments.size()]), request);
      }
      finally
      {
        // Puts the audit list back as the request's audit after the read, because
        // getSubResourceInstance in this class replaces the request's audit with its own.
        request.setAudit(audits);
      }
    }
    catch (HubPermissionException e)
    {
      // Fails the entry added last, creation or read-back, so the audit shows which stage was
      // denied.
      audits.current().setFail(e);
      LOG.error("Error creating deployments", e);
      throw request.getRESTException(e);
    }
    catch (Exception e)
    {
      LOG.error("Error creating deployments", e);
      throw request.getRESTException(e);
    }
  }
  
  @Override
  public Resource getSubResourceInstance(String identifier, RESTRequest request)
  {
    Audit audit = new Audit(String.format("Read deployment '%s'", identifier),
                            String.format("Cannot read deployment '%s'", identifier),
                            AuditObjectType.DEPLOYMENT, AuditOperation.READ);
    request.setAudit(audit);

    try {
      PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
      audit.setAuthentication(ctx);
      Deployment d = deployAPI.getDeployment(identifier, request);
      DeploymentV12_2_6 subresource = new DeploymentV12_2_6(identifier, this, deployAPI, d);

      audit.setSuccess(d.getIdentity());
      return subresource;

    } catch (ProjectNotFoundException ex) {
      // A missing deployment becomes a 404 and the audit is not marked failed.
      throw new RESTNotFoundException();
            
    } catch (HubPermissionException ex) {
      audit.setFail(ex);
      throw request.getRESTException(ex);
            
    } catch (Exception ex) {
      throw request.getRESTException(ex);
    }
  }

  @Override
  protected Object getPropertyValue(Property property, RESTRequest request) {
    return null;  // deployments is a collection only, with no property values
  }

}
