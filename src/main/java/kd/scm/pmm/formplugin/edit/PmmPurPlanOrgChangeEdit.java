/*
 * Backs a dialog that adds purchasing organizations to an existing purchase plan, which arrives as
 * the "purplanid" custom parameter. On open, the plan's current organizations are loaded into the
 * entry grid and locked, and the organization picker hides organizations that would clash with
 * other protocols of the same partyb id. On the "confirm" operation, beforeDoOperation rejects the
 * change if the new organizations duplicate materials or goods of overlapping protocols, or if the
 * user lacks the permission. Once the operation succeeds, afterDoOperation writes the new
 * organizations into the protocol, the goods pool and the plan inside one transaction, then closes
 * the view. Many queries join an entry field, so they return one row per entry with the header
 * fields repeated, and header values are read from the first row.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.business.model.protocol.ProtocolInfo;
import kd.scm.pmm.business.validator.PmmProtocolValidatorService;

/** 
* @Description: 快速变更采购组织
*/
public class PmmPurPlanOrgChangeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
	
	private static Log log = LogFactory.getLog(PmmPurPlanOrgChangeEdit.class);
	
	/**
	 * Fills the grid from the plan each time a new form model is created; initData also stores the
	 * page-cache key that afterBindData reads.
	 */
	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The F7 hook on the entry field "org" lets beforeF7Select filter the organization list
		// before it opens.
		BasedataEdit settleOrg = this.getControl("org");
		settleOrg.addBeforeF7SelectListener(this);
	}
	
	/**
	 * Copies each organization of the plan into its own grid row and remembers those row indexes.
	 * The indexes are put in the page cache even when there is no plan id, so afterBindData always
	 * finds a JSON list, possibly "[]".
	 */
	private void initData() {
		List<Integer> indexs = new ArrayList<>(1024);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if( null != customParams.get("purplanid")) {
			Long purPlanId = Long.parseLong(String.valueOf(customParams.get("purplanid")));
			QFilter qFilter = new QFilter("id", "=", purPlanId);
			// The query joins entryentity.org, so a plan with three organization entries yields
			// three rows, and these become grid rows 0, 1 and 2.
			DynamicObjectCollection purPlans = QueryServiceHelper.query("pmm_purchaseplan", "protocol.id,entryentity.org", qFilter.toArray());
			TableValueSetter vs = new TableValueSetter();
			int index = 0;
			for(DynamicObject row : purPlans){
				vs.set("org_id", row.getLong("entryentity.org"), index);
				indexs.add(index);
				index++;
			}
			// beginInit/endInit wrap the batch row creation so that it counts as initial data, not
			// as user edits; updateView then refreshes the grid.
			this.getModel().beginInit();
			//生成行数据
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			// 在entryentity实体加入vs中的数据行
			model.batchCreateNewEntryRow("entryentity", vs);
			this.getModel().endInit();
			this.getView().updateView("entryentity");//重新加载该实体
		}
		this.getPageCache().put("indexs", SerializationUtils.toJsonString(indexs));
	}
	
	/**
	 * Locks the org cell of every row that came from the plan, so only rows the user adds can be
	 * edited; getNewOrgSet later treats only those added organizations as new.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String indexs = this.getPageCache().get("indexs");
		List<Integer> objects = SerializationUtils.fromJsonStringToList(indexs, Integer.class);
		if(objects.size() > 0) {
			for (int i : objects) {
				this.getView().setEnable(Boolean.FALSE, i, "org");
			}
		}
		
	}
	
	/**
	 * Only the "confirm" operation is validated here; setting cancel in checkConfirm stops the
	 * operation, so afterDoOperation sees no success and writes nothing.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		if(operateKey.equals("confirm")){
			checkConfirm(args);
		}
	}

	/**
	 * Validates in three stages: at least one new organization, no conflict message from
	 * getProtocolsMsg, and a permitted organization for the user. A conflict and a missing
	 * permission can both cancel and both show a message, since the conflict branch does not
	 * return. Nothing is checked when the plan id is missing or the plan query is empty.
	 */
	private void checkConfirm(BeforeDoOperationEventArgs args) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if( null != customParams.get("purplanid")) {
			Long purPlanId = Long.parseLong(String.valueOf(customParams.get("purplanid")));
			QFilter qFilter = new QFilter("id", "=", purPlanId);
			// The selector adds the protocol's date range, purmode, differentarea flag and partyb
			// id, which getProtocolsMsg and getMaterialIds read from the first row.
			DynamicObjectCollection purPlans = QueryServiceHelper.query("pmm_purchaseplan",
					"protocol.purmode,protocol.effectdate,protocol.invaliddate,protocol.partyb,protocol.differentarea,id,protocol.id,entryentity.org",
					qFilter.toArray());
			if(purPlans.size() > 0) {
				
				// Added organizations are those in the grid but not yet on the plan; an empty map
				// means the user picked nothing new, and the operation is cancelled.
				Map<Long, DynamicObject> newOrgsMap = getNewOrgSet(purPlans);
				if(newOrgsMap.size() == 0) {
					String msg = ResManager.loadKDString("至少选择一个组织。", "PmmPurPlanOrgChangeEdit_7", "scm-pmm-formplugin");
					this.getView().showErrorNotification(msg);
					args.setCancel(true);
					return;
				}
				
				DynamicObject purPlan = purPlans.get(0);
				Set<Long> supIdSet = new HashSet<>(1024);
				// Protocols are loaded only for the single partyb id of this plan's protocol, then
				// grouped by purchase mode into the "A", "B" and "C" lists that getProtocolsMsg
				// reads.
				supIdSet.add(purPlan.getLong("protocol.partyb"));
				PmmProtocolValidatorService service = new PmmProtocolValidatorService();
				ArrayList<ProtocolInfo> protocolInfoList = service.getProtocolList(supIdSet);
				Map<String, ArrayList<ProtocolInfo>> protocolGroupInfos = service.getProtocolGroupInfosByPurMode(protocolInfoList);
				String title = ResManager.loadKDString("新增组织失败", "PmmPurPlanOrgChangeEdit_4", "scm-pmm-formplugin");
				// An empty string means no conflict; otherwise each conflict is one line ending in
				// '\n'.
				String content = getProtocolsMsg(protocolGroupInfos, purPlans);
				
				if(content.length() > 0) {
					this.getView().showMessage(title, content, MessageTypes.Default);
					args.setCancel(true);
				}
                // Superusers skip the permission check; others are cancelled when they have no
                // permitted organization for pmm_purchaseplan under the given permission item.
                boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
                if(!superUser){
    				HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), 
    						null, null, "pmm_purchaseplan","3I/XA4WQMK8B");
    				List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
    				if(permOrgs.size() == 0) {
    					String msg = ResManager.loadKDString("无“采购方案”的“快速变更采购组织”权限，请联系管理员。", 
    							"PmmPurPlanOrgChangeEdit_6", "scm-pmm-formplugin");
    					this.getView().showErrorNotification(msg);
    					args.setCancel(true);
    				}
                }
			}
		}
	}

	/**
	 * Builds one error line per conflict between the added organizations and other protocols of
	 * the same partyb id whose validity overlaps this protocol. The three groups are checked by
	 * organization and material; protocols that share an organization but no material are queued
	 * in protocolIdLinkGoods, and plans of group "C" in purPlanIdLinkGoods, for a final goods-pool
	 * check that reports duplicate goods per organization.
	 */
	private String getProtocolsMsg(Map<String, ArrayList<ProtocolInfo>> protocolGroupInfos,DynamicObjectCollection purPlans) {
		StringBuilder msg = new StringBuilder();
		
		Map<Long, DynamicObject> newOrgsMap = getNewOrgSet(purPlans);
		Set<Long> materialIds = getMaterialIds(purPlans.get(0));
		// Drops id 0 so that it is not counted as a material of the plan.
		materialIds.remove(0L);
		// Validity overlap: another protocol is skipped when this one starts after the other ends,
		// or ends before the other starts; a null bound on this protocol disables that side of the
		// test.
		Date effectdate = purPlans.get(0).getDate("protocol.effectdate");
		Date invaliddate = purPlans.get(0).getDate("protocol.invaliddate");
		Long protocolId = purPlans.get(0).getLong("protocol.id");
		// Protocol ids whose goods-pool rows must be compared for the added organizations.
		Set<Long> protocolIdLinkGoods = new HashSet<>(1024);
		Set<Long> purPlanIdLinkGoods = new HashSet<>(1024);
		
		// A missing group yields null, so each block below checks for null before iterating.
		ArrayList<ProtocolInfo> protocolInfoPartAll = protocolGroupInfos.get("A");
		ArrayList<ProtocolInfo> protocolInfoPartOrgs = protocolGroupInfos.get("B");
		ArrayList<ProtocolInfo> protocolInfoAreas = protocolGroupInfos.get("C");
		
		if(null != protocolInfoPartAll && protocolInfoPartAll.size() > 0) {
			for(ProtocolInfo info : protocolInfoPartAll) {
				
				// Also skips this plan's own protocol so that it is not compared with itself.
				if( (null != effectdate && null != info.getInvaliddate() && effectdate.after(info.getInvaliddate())) 
						|| (null != invaliddate && invaliddate.before(info.getEffectdate())) 
						|| info.getProtocolID().equals(protocolId)) {
					continue;
				}
				List<Long> tarMaterialIds = info.getMaterialIds();
				// Group "A" is not checked by organization. A protocol is queued for the
				// goods-pool check only when both sides have materials and share none; sharing a
				// material or having an empty list adds nothing here.
				if(tarMaterialIds.size() > 0 && materialIds.size() > 0) {
					Set<Long> diffMaterialId = new HashSet<>(1024);
					for(Long materialId : materialIds ) {
						if(tarMaterialIds.contains(materialId)) {
							diffMaterialId.add(materialId);
						}
					}
					
					if(diffMaterialId.size() == 0) {
						protocolIdLinkGoods.add(info.getProtocolID());
					}
				}
			}
		}
		
		// Group "B" is compared by organization: only added organizations listed in the other
		// protocol matter.
		if(null != protocolInfoPartOrgs && protocolInfoPartOrgs.size() > 0) {
			for(ProtocolInfo info : protocolInfoPartOrgs) {
				
				if( (null != effectdate && null != info.getInvaliddate() && effectdate.after(info.getInvaliddate())) 
						|| (null != invaliddate && invaliddate.before(info.getEffectdate())) 
						|| info.getProtocolID().equals(protocolId)) {
					continue;
				}
				// orgId_orgNameMap supplies the display names for the messages; an organization
				// missing from it is formatted as null.
				List<Long> orgIds = info.getOrgIds();
				List<Long> tarMaterialIds = info.getMaterialIds();
				Map<Long, String> orgId_orgNameMap = info.getOrgId_orgNameMap();
				//无清单
				if(tarMaterialIds == null || tarMaterialIds.size() == 0) {
					// The other protocol has no material list, so any shared added organization is
					// reported, whatever materials this plan has.
					for(Map.Entry<Long, DynamicObject> map : newOrgsMap.entrySet()) {
						if(orgIds.contains(map.getKey())) {
							String errmsg = ResManager.loadKDString("组织{0}已存在协议编号为{1}中，为无清单协议，不允许重复;", 
									"PmmPurPlanOrgChangeEdit_1", "scm-pmm-formplugin", 
									new Object[]{orgId_orgNameMap.get(map.getKey()),info.getProtocolBillNo()});
							msg.append(errmsg).append('\n');
						}
					}
				}
				//有清单-单地域
				if(null != tarMaterialIds && tarMaterialIds.size() > 0) {
					//新增的交集组织
					Set<Long> diffOrgId = new HashSet<>(1024);
					// diffOrgId holds the added organizations that already appear in the other
					// protocol.
					for(Map.Entry<Long, DynamicObject> map : newOrgsMap.entrySet()) {
						if(orgIds.contains(map.getKey())) {
							diffOrgId.add(map.getKey());
						}
					}

					// The other protocol has a list but this plan has none, so each shared
					// organization is reported and the material comparison is skipped.
					if(diffOrgId.size() > 0  && ( null == materialIds || materialIds.size() == 0)) {
						for(Long orgId : diffOrgId) {
							String errmsg = ResManager.loadKDString("组织{0}已存在协议编号{1}中，不支持存在多个无物料清单、有物料清单的协议;", 
									"PmmPurPlanOrgChangeEdit_8", "scm-pmm-formplugin", 
									new Object[]{orgId_orgNameMap.get(orgId), info.getProtocolBillNo()});
							msg.append(errmsg).append('\n');
						}
						continue;
					}
					
					// Materials present in both this plan and the other protocol; for example
					// {100, 200} against [200, 300] gives {200}.
					Set<Long> diffMaterialId = new HashSet<>(1024);
					for(Long materialId : materialIds ) {
						if(tarMaterialIds.contains(materialId)) {
							diffMaterialId.add(materialId);
						}
					}
					// A shared organization with shared materials gives one message per
					// organization, listing the shared material numbers.
					if(diffOrgId.size() > 0 && diffMaterialId.size() > 0) {
						String materialMalMsg = getMaterialMalMsg(info.getMaterialId_materialNumberMap(), diffMaterialId);
						for(Long orgId : diffOrgId) {
							String errmsg = ResManager.loadKDString("组织{0}已存在协议编号为{1}中，部分物料重复：{2};", 
									"PmmPurPlanOrgChangeEdit_2", "scm-pmm-formplugin", 
									new Object[]{orgId_orgNameMap.get(orgId), info.getProtocolBillNo(), materialMalMsg});
							msg.append(errmsg).append('\n');
						}
					}
					// A shared organization without shared materials may still clash on goods, so
					// the protocol is queued for the goods-pool check.
					if(diffOrgId.size() > 0 && diffMaterialId.size() == 0) {
						protocolIdLinkGoods.add(info.getProtocolID());
					}
					
				}
			}
		}
		
		// Group "C" holds organization and material pairs per plan; its date test does not skip
		// this plan's own protocol.
		if(null != protocolInfoAreas && protocolInfoAreas.size() > 0) {
			for(ProtocolInfo info : protocolInfoAreas) {
				
				if( (null != effectdate && null != info.getInvaliddate() && effectdate.after(info.getInvaliddate())) 
						|| (null != invaliddate && invaliddate.before(info.getEffectdate())) ) {
					continue;
				}
				// Entries look like "orgId_materialId", grouped by plan id in the first map and
				// for the whole protocol in the list.
				Map<Long, List<String>> purPlanId_orgId_materialIdsMap = info.getPurPlanId_orgId_materialIdsMap();
				List<String> orgId_materialIds = info.getOrgId_materialIds();
				Map<Long, String> orgId_orgNameMap = info.getOrgId_orgNameMap();
				// This plan has no materials, so each added organization named in the other
				// protocol is reported once; removeOrgIds prevents repeats within this protocol.
				if(null == materialIds || materialIds.size() == 0) {
					Set<Long> removeOrgIds = new HashSet<>(104);
					for(Map.Entry<Long, DynamicObject> map : newOrgsMap.entrySet()) {
						if(null != orgId_orgNameMap.get(map.getKey()) && !removeOrgIds.contains(map.getKey())) {
							removeOrgIds.add(map.getKey());
							String errmsg = ResManager.loadKDString("组织{0}已存在协议编号{1}中，不支持存在多个无物料清单、有物料清单的协议;", 
									"PmmPurPlanOrgChangeEdit_8", "scm-pmm-formplugin", 
									new Object[]{orgId_orgNameMap.get(map.getKey()), info.getProtocolBillNo()});
							msg.append(errmsg).append('\n');
						}
					}
				}
				//有清单-多地域
				if(null != materialIds && materialIds.size() > 0) {
					// orgId_materialIdMap keeps only added organizations, each with the materials
					// it shares with this plan.
					Map<Long, Set<Long>> orgId_materialIdMap = new HashMap<>(1024);
					// Each entry is "orgId_materialId". Each new organization is kept with the
					// materials of this plan it holds, for example "7_100" with new org 7 and
					// material 100 gives {7:[100]}; a new org holding none of them gets {7:[]}.
					for(String str : orgId_materialIds){
						String keys[] = str.split("_");
						long orgId = Long.parseLong(keys[0]);
						long materialId = Long.parseLong(keys[1]);
						if(null != newOrgsMap.get(Long.parseLong(keys[0]))) {
							Set<Long> materialSet = new HashSet<>(1024);
							if(null != orgId_materialIdMap.get(orgId)) {
								materialSet = orgId_materialIdMap.get(orgId);
							}
							if(materialIds.contains(materialId)) {
								materialSet.add(materialId);
							}
							orgId_materialIdMap.put(orgId, materialSet);
						}
					}
					//组织交集
					Set<Long> conflictOrgIds = new HashSet<>(1024);
					// Organizations with shared materials are reported at once; the rest are
					// collected so their goods can be compared.
					for(Map.Entry<Long, Set<Long>> map : orgId_materialIdMap.entrySet()) {
						if(map.getValue().size() > 0) {
							//物料交集
							String materialMalMsg = getMaterialMalMsg(info.getMaterialId_materialNumberMap(), map.getValue());
							String errmsg = ResManager.loadKDString("组织{0}已存在协议编号为{1}中，部分物料重复：{2};", 
									"PmmPurPlanOrgChangeEdit_2", "scm-pmm-formplugin", 
									new Object[]{orgId_orgNameMap.get(map.getKey()), info.getProtocolBillNo(), materialMalMsg});
							msg.append(errmsg).append('\n');
						}else {
							// A new org sharing no material with this plan is checked in the goods pool.
							conflictOrgIds.add(map.getKey());
						}
					}
					
					// Each plan of the other protocol holding a collected organization is marked,
					// so that the pool query also keeps rows bound to that plan.
					for(Map.Entry<Long, List<String>> map : purPlanId_orgId_materialIdsMap.entrySet()) {
						for(String str : map.getValue()){
							String keys[] = str.split("_");
							long orgId = Long.parseLong(keys[0]);
							if(conflictOrgIds.contains(orgId)) {
								purPlanIdLinkGoods.add(map.getKey());
								protocolIdLinkGoods.add(info.getProtocolID());
							}
						}
					}
				}
			}
		}
		
		// Nothing is queried when no protocol was queued.
		if(protocolIdLinkGoods.size() > 0) {
			QFilter qFilter = getQFilter(protocolIdLinkGoods);
			String selector = "protocol.id,purplan.id,protocolentry.id,entryentity.orgname,goods.number,protocol.billno";
			// getQFilter limits the pool rows to the linked protocols and to certain sale and mall
			// status values.
			DynamicObjectCollection pmm_prodpools = QueryServiceHelper.query("pmm_prodpool", selector, qFilter.toArray());
			Map<String, List<String>> protocolOrg_GoodsMap = new HashMap<>(1024);
			for(DynamicObject row : pmm_prodpools) {
				long purPlanId = row.getLong("purplan.id");
				// A row is kept when it has an organization, that organization is one of the added
				// ones, and the row either has no plan (id 0) or belongs to a marked plan.
				if(0 != row.getLong("entryentity.orgname") && (0 == purPlanId || purPlanIdLinkGoods.contains(purPlanId))
						&& null != newOrgsMap.get(row.getLong("entryentity.orgname"))) {
					// The key is "orgId_billno" and is split back at its first "_" below.
					String key = row.getLong("entryentity.orgname") + "_" + row.getString("protocol.billno");
					List<String> goodsNumbers = new ArrayList<>(1024);
					if(null != protocolOrg_GoodsMap.get(key)) {
						goodsNumbers = protocolOrg_GoodsMap.get(key);
					}
					goodsNumbers.add(row.getString("goods.number"));
					protocolOrg_GoodsMap.put(key, goodsNumbers);
				}
			}
			
			if(protocolOrg_GoodsMap.size() > 0) {
				for(Map.Entry<String, List<String>> map : protocolOrg_GoodsMap.entrySet()) {
					
					String keys[] = map.getKey().split("_", 2);
					String orgName = newOrgsMap.get(Long.parseLong(keys[0])).getString("name");
					String protocolNumber = keys[1];
					// Goods numbers are joined with '、'; for example ["G1", "G2"] becomes "G1、G2".
					String goodsMsg = getGoodsMsg(map.getValue());
					
					
					getGoodsMsg(map.getValue());
					String errmsg = ResManager.loadKDString("组织{0}已存在协议编号为{1}中，部分商品重复：{2};", 
							"PmmPurPlanOrgChangeEdit_3", "scm-pmm-formplugin", 
							new Object[]{orgName, protocolNumber, goodsMsg});
					msg.append(errmsg).append('\n');
				}
			}
			
		}
		return msg.toString();
	}

	/**
	 * Joins numbers with '、' and cuts the last separator. The list must not be empty, or substring
	 * gets a negative end and throws; each list built above holds at least one number.
	 */
	private String getGoodsMsg(List<String> goodsNumbers) {
		StringBuilder stringBuilder = new StringBuilder();
		for(String goodsNo : goodsNumbers) {
			stringBuilder.append(goodsNo).append('、');
		}
		return stringBuilder.substring(0, stringBuilder.length() - 1);
	}
	

	/**
	 * Joins the material numbers of the given ids with '、', skipping ids that have no number. At
	 * least one id must resolve, or the empty builder makes substring throw.
	 */
	private String getMaterialMalMsg(Map<Long, String> getMaterialId_materialNumberMap, Set<Long> diffMaterialId) {
		StringBuilder stringBuilder = new StringBuilder();
		for(Long id : diffMaterialId) {
			if(null != getMaterialId_materialNumberMap.get(id)) {
				stringBuilder.append(getMaterialId_materialNumberMap.get(id)).append('、');
			}
		}
		return stringBuilder.substring(0, stringBuilder.length() - 1);
	}

	/**
	 * Collects the material ids of the plan's protocol from entryentity1. A protocol flagged
	 * differentarea contributes only the rows whose purplanid is this plan; otherwise every row
	 * counts.
	 */
	private Set<Long> getMaterialIds(DynamicObject purPlan) {
		Long purPlanId = purPlan.getLong("id");
		Set<Long> materialIds = new HashSet<>(1024);
		if(purPlan.getBoolean("protocol.differentarea")) {
			QFilter qFilter1 = new QFilter("id", "=", purPlan.getLong("protocol.id"));
			String selector = "entryentity1.purplanid,entryentity1.purorg,entryentity1.material";
			DynamicObjectCollection pmm_protocols = QueryServiceHelper.query("pmm_protocol", selector, qFilter1.toArray());
			for(DynamicObject row : pmm_protocols) {
				if(row.getLong("entryentity1.purplanid") == purPlanId) {
					materialIds.add(row.getLong("entryentity1.material"));
				}
			}
		}else {
			QFilter qFilter1 = new QFilter("id", "=", purPlan.getLong("protocol.id"));
			String selector = "entryentity1.material";
			DynamicObjectCollection pmm_protocols = QueryServiceHelper.query("pmm_protocol", selector, qFilter1.toArray());
			for(DynamicObject row : pmm_protocols) {
				materialIds.add(row.getLong("entryentity1.material"));
			}
		}
		return materialIds;
	}

	/**
	 * The writes run only after the "confirm" operation itself reports success, so a cancel in
	 * checkConfirm skips them.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		if(operateKey.equals("confirm")&&(args.getOperationResult().isSuccess())) {
			confirm();
			this.getView().close();
		}
	}

	/**
	 * Recomputes the added organizations from the grid and writes them. Nothing is written when
	 * the plan id or plan query is empty or no organization is new, and the view still closes in
	 * that case.
	 */
	private void confirm() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if( null != customParams.get("purplanid")) {
			Long purPlanId = Long.parseLong(String.valueOf(customParams.get("purplanid")));
			QFilter qFilter = new QFilter("id", "=", purPlanId);
			DynamicObjectCollection purPlans = QueryServiceHelper.query("pmm_purchaseplan",
					"protocol.differentarea,id,protocol.id,entryentity.org",
					qFilter.toArray());
			if(purPlans.size() > 0) {
				
				Map<Long, DynamicObject> newOrgSet = getNewOrgSet(purPlans);
				if(newOrgSet.size() == 0) {
					return ;
				}
				// The three writes share one transaction, and their order is protocol, then goods
				// pool, then plan. An exception rolls the writes back, is logged and rethrown, so
				// afterDoOperation does not close the view.
				try (TXHandle t = TX.required()){
					try {
						//1写协议
						writeProtocolEntry(purPlans.get(0), newOrgSet.keySet());
						//2同步商品池
						writeGoodsPool(purPlans.get(0), newOrgSet.keySet());
						//3添加采购组织
						writePurPlan(purPlanId, newOrgSet.keySet());
					} catch (Exception e){
						t.markRollback();
						throw e;
					}
				} catch (Exception e){
                    log.error(ExceptionUtil.getStackTrace(e));
                    throw new KDBizException(e.getMessage());
				}
			}
		}
	}

	/**
	 * Appends one plan entry per added organization, with a note of the form "yyyy-MM-dd
	 * HH:mm:ss,userName" followed by the localized add text, then saves.
	 */
	private void writePurPlan(Long purPlanId, Set<Long> diffOrgSet) {
		QFilter qFilter = new QFilter("id", "=", purPlanId);
		String selectors = "id,entryentity.org,entryentity.note";
		DynamicObject  pmm_purchaseplans[] = BusinessDataServiceHelper.load("pmm_purchaseplan", 
				selectors, qFilter.toArray());
		
		String userName = RequestContext.get().getUserName();
		String date2str = DateUtil.date2str(TimeServiceHelper.now(), "yyyy-MM-dd HH:mm:ss");
		String addStr = ResManager.loadKDString("新增", "PmmPurPlanOrgChangeEdit_5", "scm-pmm-formplugin");
		// Every added row gets the same note, built once from the current server time.
		String note = date2str + "," + userName + addStr;
		for (DynamicObject prod : pmm_purchaseplans) {
			DynamicObjectCollection entryCol = prod.getDynamicObjectCollection("entryentity");
			for(Long orgId : diffOrgSet) {
				DynamicObject dynamicObject = entryCol.addNew();
				dynamicObject.set("org_id", orgId);
				dynamicObject.set("note", note);
			}
			prod.set("entryentity", entryCol);
		}
		if(pmm_purchaseplans.length > 0){
        	SaveServiceHelper.save(pmm_purchaseplans);
		}
		
	}

	/**
	 * Returns the organizations in the grid that are not on the plan yet, keyed by id, with the
	 * organization object used for names. For example, a plan with {1, 2} and a grid with {1, 2,
	 * 5} gives {5}. Duplicate grid rows collapse into one key, and rows with an empty org are
	 * ignored.
	 */
	private Map<Long, DynamicObject> getNewOrgSet(DynamicObjectCollection purPlans) {
		Map<Long, DynamicObject> newOrgIdMap = new HashMap<>(1024);
		Set<Long> srcOrgIds = new HashSet<>(1024);
		for(DynamicObject row : purPlans) {
			srcOrgIds.add(row.getLong("entryentity.org"));
		}
		// Reads the live grid, including rows the user added after initData.
		DynamicObjectCollection orgs = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		Map<Long, DynamicObject> orgIdMap = new HashMap<>(1024);
		for(DynamicObject row : orgs) {
			if( null != row.get("org")) {
				orgIdMap.put(row.getLong("org.id"), row.getDynamicObject("org"));
			}
		}
		for(Map.Entry<Long, DynamicObject> map : orgIdMap.entrySet()) {
			if(!srcOrgIds.contains(map.getKey())) {
				newOrgIdMap.put(map.getKey(), map.getValue());
			}
		}
		return newOrgIdMap;
	}
	
	/**
	 * Adds the new organizations to each goods-pool bill of this protocol, restricted to this plan
	 * when the protocol is differentarea. The bills are then saved and the "sold" operation is run
	 * on them.
	 */
	private void writeGoodsPool(DynamicObject purPlan, Set<Long> diffOrgSet) {
		Long protocolId = purPlan.getLong("protocol.id");
		Long purPlanId = purPlan.getLong("id");
		boolean differentarea = purPlan.getBoolean("protocol.differentarea");
		QFilter qFilter = new QFilter("protocol", "=", protocolId);
		if(differentarea) {
			qFilter.and(new QFilter("purplan", "=", purPlanId));
		}
		Set<Long> idSet = new HashSet<>(1024);
		String selectors = "id,entryentity.orgname";
		DynamicObject  pmm_prodpools[] = BusinessDataServiceHelper.load("pmm_prodpool", 
				selectors, qFilter.toArray());
		
		for (DynamicObject prod : pmm_prodpools) {
			DynamicObjectCollection entryCol = prod.getDynamicObjectCollection("entryentity");
			for(Long orgId : diffOrgSet) {
				DynamicObject dynamicObject = entryCol.addNew();
				dynamicObject.set("orgname_id", orgId);
			}
			prod.set("entryentity", entryCol);
			idSet.add(prod.getLong("id"));
		}
		if(pmm_prodpools.length > 0){
			SaveServiceHelper.save(pmm_prodpools);
			// Options passed to the "sold" operation; a failed result is only logged, so it does
			// not throw and does not roll back the transaction in confirm.
			OperateOption saveOption = OperateOption.create();
            saveOption.setVariableValue("isStrict", "false");
            saveOption.setVariableValue("ishasright", "true");
			OperationResult soldResullt = OperationServiceHelper.executeOperate("sold", "pmm_prodpool", 
					idSet.toArray(new Object[0]), saveOption);
			if(!soldResullt.isSuccess()){
                log.info(ExceptionUtil.getErrorInfoDetails(soldResullt.getAllErrorOrValidateInfo()));
			}
		}
	}

	/**
	 * Loads the protocol with its header fields and both entries so that saving keeps every field.
	 * A differentarea protocol gets copied entryentity1 rows per new organization; any other
	 * protocol gets one entryentity row per new organization.
	 */
	private void writeProtocolEntry(DynamicObject purPlan, Set<Long> diffOrgSet) {
		Long protocolId = purPlan.getLong("protocol.id");
		Long purPlanId = purPlan.getLong("id");
		QFilter qFilter = new QFilter("id", "=", protocolId);
		String selectors = DynamicObjectUtil.getSelectfields("pmm_protocol", false);
		selectors = DynamicObjectUtil.getEntrySelectfields(selectors, "pmm_protocol", "entryentity1", false);
		selectors = DynamicObjectUtil.getEntrySelectfields(selectors, "pmm_protocol", "entryentity", false);
		DynamicObject  protocols[] = BusinessDataServiceHelper.load("pmm_protocol", 
				selectors, qFilter.toArray());
		for (DynamicObject info : protocols) {
			DynamicObjectCollection entryCols = info.getDynamicObjectCollection("entryentity1");
			DynamicObjectCollection orgEntryCols = info.getDynamicObjectCollection("entryentity");
			if(info.getBoolean("differentarea")) {
				setDifferentAreaentrys(diffOrgSet, purPlanId, entryCols);
			}else {
				for(Long orgId : diffOrgSet) {
					DynamicObject row = orgEntryCols.addNew();
					row.set("orgname_id", orgId);
				}
				info.set("entryentity", orgEntryCols);
			}
		}
		if(protocols.length > 0){
			SaveServiceHelper.save(protocols);
		}
	}

	/**
	 * Groups the entryentity1 rows of this plan by plan id followed by purorg id, then uses the
	 * row list of one group as a template. Each template row is copied once for every new
	 * organization, with purorg replaced; for example three material rows and two new
	 * organizations add six rows. If the plan has no rows, nothing is added.
	 */
	private void setDifferentAreaentrys(Set<Long> diffOrgSet, Long purPlanId, DynamicObjectCollection entryCols) {
		Map<String, List<DynamicObject>> pulanId_rowsMap = new HashMap<>(1024);
		for(DynamicObject row : entryCols) {
			String tarPurPlanId = row.getString("purplanid.id");
			Long purOrgId = row.getLong("purorg.id");
			if(purPlanId.equals(Long.parseLong(tarPurPlanId))) {
				String key = tarPurPlanId + String.valueOf(purOrgId);
				List<DynamicObject> rowCols = new ArrayList<>(1024);
				if(null != pulanId_rowsMap.get(key)) {
					rowCols = pulanId_rowsMap.get(key);
				}
				rowCols.add(row);
				pulanId_rowsMap.put(key, rowCols);
			}
		}
		List<DynamicObject> values = null;
		for(Map.Entry<String, List<DynamicObject>> map : pulanId_rowsMap.entrySet()) {
			values = map.getValue();
		}
		if(null == values) {
			return;
		}
		// entryCols has at least one row here, since the template rows came from it; its property
		// names decide which copied values are set.
		List<String> entryAllPros = DynamicObjectUtil.getDynamicAllProperties(entryCols.get(0));
		for(Long orgId : diffOrgSet) {
			for(DynamicObject row : values) {
				Map<String, Object> propertys = DynamicObjectUtil.object2MapByQuery(row);
				DynamicObject dynamicObject = entryCols.addNew();
				for(Map.Entry<String, Object> mapEntry : propertys.entrySet()) {
					if(entryAllPros.contains(mapEntry.getKey())) {
						dynamicObject.set(mapEntry.getKey(), mapEntry.getValue());
					}
				}
				dynamicObject.set("purorg_id", orgId);
			}
		}
	}
	
	/**
	 * Hides from the organization picker every organization that clashes with other protocols and
	 * every organization already in the grid, by adding a "not in" filter on id.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		
		String name = evt.getProperty().getName();
		if (StringUtils.equals(name, "org")) {
			//需要在F7中排除的采购组织
			Set<Long> allOrgIdsSet = new HashSet<>(1024);
			//与其他协议冲突的采购组织
			Set<Long> conflictOrgs = getConflictOrgs();
			//该方案中已有的采购组织
			Set<Long> entryOrgs = getCurrentEntryOrgs();
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			if(conflictOrgs.size() > 0) {
				allOrgIdsSet.addAll(conflictOrgs);
			}
			if(entryOrgs.size() > 0) {
				allOrgIdsSet.addAll(entryOrgs);
			}
			if(allOrgIdsSet.size() > 0) {
				formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", allOrgIdsSet));
			}
		}
	}

	/**
	 * Computes the clashing organizations for the picker. purPlanIds is shared and mutable:
	 * getOrgsByOrgConflict fills it and uses it first, then getConflictOrgsEntry adds more and
	 * uses the combined set.
	 */
	private Set<Long> getConflictOrgs() {
		Set<Long> conflictOrgs = new HashSet<>(1024);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if( null != customParams.get("purplanid")) {
			Long purPlanId = Long.parseLong(String.valueOf(customParams.get("purplanid")));
			QFilter qFilter = new QFilter("id", "=", purPlanId);
			DynamicObjectCollection purPlans = QueryServiceHelper.query("pmm_purchaseplan",
					"id,protocol.invaliddate,protocol.effectdate,protocol.partyb,protocol.id,entryentity.org",
					qFilter.toArray());
			if(purPlans.size() > 0) {
				Set<Long> purPlanIds = new HashSet<>(1024);
				Set<Long> supIdSet = new HashSet<>(1024);
				supIdSet.add(purPlans.get(0).getLong("protocol.partyb"));
				PmmProtocolValidatorService service = new PmmProtocolValidatorService();
				ArrayList<ProtocolInfo> protocolInfoList = service.getProtocolList(supIdSet);
				conflictOrgs.addAll(getOrgsByOrgConflict(purPlans.get(0), purPlanIds, protocolInfoList));
				conflictOrgs.addAll(getConflictOrgsEntry(purPlans.get(0), purPlanIds, protocolInfoList));
			}
		}
		log.info("conflictOrgs=" + SerializationUtils.toJsonString(conflictOrgs));
		return conflictOrgs;
	}

	/**
	 * Finds protocols that share an organization but no material with this plan, then returns the
	 * organizations of their goods-pool rows.
	 */
	private Set<Long> getOrgsByOrgConflict(DynamicObject dynamicObject, Set<Long> purPlanIds,
			ArrayList<ProtocolInfo> protocolInfoList) {
		Set<Long> conflictOrgs = new HashSet<>(1024);
		List<Long> protocolIds = getProtocolListByOrgConflict(dynamicObject, purPlanIds, protocolInfoList);
		log.info("getOrgsByOrgConflict+protocolIds=" + SerializationUtils.toJsonString(protocolIds));
		log.info("getOrgsByOrgConflict+purPlanIds=" + SerializationUtils.toJsonString(purPlanIds));
		//协议链接商品池不同组织下的商品冲突
 		Set<Long> orgIdsByGoodsPool = getOrgsByGoodsPool(new HashSet<>(protocolIds), purPlanIds);
 		conflictOrgs.addAll(orgIdsByGoodsPool);
 		log.info("getOrgsByOrgConflict+conflictOrgs=" + SerializationUtils.toJsonString(conflictOrgs));
		return conflictOrgs;
	}

	/**
	 * Finds protocols whose materials clash with this plan's, then returns the organizations of
	 * those that are not differentarea and the purorg values of the differentarea ones for the
	 * plans recorded in purPlanIds.
	 */
	private Set<Long> getConflictOrgsEntry(DynamicObject purPlan, Set<Long> purPlanIds,
			ArrayList<ProtocolInfo> protocolInfoList) {
		Set<Long> conflictOrgs = new HashSet<>(1024);
		List<Long> protocolIds = getProtocolList(purPlan, purPlanIds, protocolInfoList);
		log.info("protocolIds=" + SerializationUtils.toJsonString(protocolIds));
		log.info("purPlanIds=" + SerializationUtils.toJsonString(purPlanIds));
		//不支持本函协议多个物料问题
		Set<Long> orgIdsByProtocol = getOrgIdsByProtocol(new HashSet<>(protocolIds));
		conflictOrgs.addAll(orgIdsByProtocol);
		log.info("orgIdsByProtocol=" + SerializationUtils.toJsonString(orgIdsByProtocol));
 		Set<Long> orgIdsByDifferentAreaProtocol = getOrgIdsByDifferentAreaProtocol(new HashSet<>(protocolIds), purPlanIds);
 		conflictOrgs.addAll(orgIdsByDifferentAreaProtocol);
 		log.info("orgIdsByDifferentAreaProtocol=" + SerializationUtils.toJsonString(orgIdsByDifferentAreaProtocol));
 		return conflictOrgs;
	}

	/**
	 * Keeps only rows of differentarea protocols whose purplanid is in purPlanIds.
	 */
	private Set<Long> getOrgIdsByDifferentAreaProtocol(Set<Long> protocolIds, Set<Long> purPlanIds) {
		Set<Long> orgIds = new HashSet<>(1024);
		QFilter qFilter = new QFilter("id", "in", protocolIds);
		String selectors = "entryentity1.purorg,entryentity1.purplanid,differentarea";
		DynamicObjectCollection pmm_protocols = QueryServiceHelper.query("pmm_protocol", selectors, qFilter.toArray());
		for(DynamicObject info : pmm_protocols) {
			if(info.getBoolean("differentarea") && purPlanIds.contains(info.getLong("entryentity1.purplanid"))) {
				orgIds.add(info.getLong("entryentity1.purorg"));
			}
		}
		return orgIds;
	}

	/**
	 * Returns the organization entries of the given protocols that are not differentarea and whose
	 * purmode is not "1"; 0 means an empty organization.
	 */
	private Set<Long> getOrgIdsByProtocol(Set<Long> protocolIds) {
		Set<Long> orgIds = new HashSet<>(1024);
		QFilter qFilter = new QFilter("id", "in", protocolIds);
		qFilter.and(new QFilter("purmode", "!=", "1"));
		String selectors = "entryentity.orgname,differentarea";
		DynamicObjectCollection pmm_protocols = QueryServiceHelper.query("pmm_protocol", selectors, qFilter.toArray());
		for(DynamicObject info : pmm_protocols) {
			if(!info.getBoolean("differentarea") && 0 != info.getLong("entryentity.orgname")) {
				orgIds.add(info.getLong("entryentity.orgname"));
			}
		}
		return orgIds;
	}

	/**
	 * Restricts pool rows to the given protocol ids and to the listed sale and mall status values;
	 * an empty id set is passed to "in" as it is.
	 */
	private QFilter getQFilter(Set<Long> protocolIds) {
		QFilter qFilter = new QFilter("protocol.id", "in", protocolIds);
		QFilter saleStatusQFilter = new QFilter("salestatus", "=", "A");
		saleStatusQFilter.or(new QFilter("salestatus", "=", "C"));
		qFilter.and(saleStatusQFilter);
		QFilter malStatusQFilter = new QFilter("salestatus", "=", "A");
		malStatusQFilter.or(new QFilter("mallstatus", "=", "B"));
		malStatusQFilter.or(new QFilter("mallstatus", "=", "F"));
		qFilter.and(malStatusQFilter);
		return qFilter;
	}
	

	/**
	 * Returns each non-empty organization of pool rows that have no plan (id 0) or belong to a
	 * plan in purPlanIds.
	 */
	private Set<Long> getOrgsByGoodsPool(Set<Long> protocolIds, Set<Long> purPlanIds) {
		QFilter qFilter = getQFilter(protocolIds);
		String selector = "protocol.id,purplan.id,protocolentry.id,entryentity.orgname";
		DynamicObjectCollection pmm_prodpools = QueryServiceHelper.query("pmm_prodpool", selector, qFilter.toArray());
		Set<Long> orgIds = new HashSet<>(1024);
		for(DynamicObject row : pmm_prodpools) {
			long purPlanId = row.getLong("purplan.id");
			if(0 != row.getLong("entryentity.orgname") && (0 == purPlanId || purPlanIds.contains(purPlanId))) {
				orgIds.add(row.getLong("entryentity.orgname"));
			}
		}
		return orgIds;
	}
	
	/**
	 * Selects other protocols whose validity overlaps this plan's protocol and whose materials
	 * clash with the plan's materials. For a differentarea protocol of this plan, only this plan's
	 * materials are compared. Matched plans of differentarea targets are added to purPlanIds. When
	 * this plan has no materials, every overlapping protocol is selected.
	 */
	private List<Long> getProtocolList(DynamicObject purPlan, Set<Long> purPlanIds, 
			ArrayList<ProtocolInfo> protocolInfoList) {
		Date invaliddate = purPlan.getDate("protocol.invaliddate");
		Date effectdate = purPlan.getDate("protocol.effectdate");
		Long purPlanId = purPlan.getLong("id");
		//筛选出的协议集合
		List<Long> newProtocolInfoIdList = new ArrayList<>(1024);
		ProtocolInfo currentInfo = null;
		long curProtocolId = purPlan.getLong("protocol.id");
		//本采购方案中是否有物料
		List<Long> materialIds = new ArrayList<>(1024);
		for(ProtocolInfo info : protocolInfoList) {
			if(info.getProtocolID() == curProtocolId) {
				currentInfo = info;
				materialIds = currentInfo.getMaterialIds();
				break;
			}
		}
		// materialIds may become null here when the plan has no entry in the map, which the null
		// check below treats as having no materials.
		if(null != currentInfo && Boolean.parseBoolean(currentInfo.getDifferentAreaEntry())) {
			materialIds = currentInfo.getPurPlanId_MaterialIdsMap().get(purPlanId);
		}
		
		for(ProtocolInfo info : protocolInfoList) {
			//排除同协议；
			if( (  info.getProtocolID() == curProtocolId ) 
					//排除不在当前协议的生效失效范围的协议
					|| (null != effectdate && null != info.getInvaliddate() && info.getInvaliddate().before(effectdate) ) 
					|| (null != invaliddate && info.getEffectdate().after(invaliddate))) {
				continue;
			}
			//新增加的协议物料不为空，则判断与已存在的物料是否有交集
			if(null != materialIds && materialIds.size() > 0) {
				//只需判断对应地域的组织和物料品类加载此定位到采购方案上的其他冲突；
				if(Boolean.parseBoolean(info.getDifferentAreaEntry())) {
					// Each plan of a differentarea target is checked separately; one shared
					// material is enough to add both the protocol and that plan id.
					Map<Long, List<Long>> purPlanId_materialIdsMap = info.getPurPlanId_MaterialIdsMap();
					for(Map.Entry<Long, List<Long>> map : purPlanId_materialIdsMap.entrySet()) {
						List<Long> tarMaterialIds = map.getValue();
						for(Long materialId : materialIds ) {
							if(tarMaterialIds.contains(materialId)) {
								newProtocolInfoIdList.add(info.getProtocolID());
								purPlanIds.add(map.getKey());
								break;
							}
						}
					}
					continue;
				}
				//不区分地域的客户
				List<Long> tarMaterialIds = info.getMaterialIds();
				//没有清单的协议纳入筛选
				if(null == tarMaterialIds || tarMaterialIds.size() == 0) {
					// A target without a material list clashes with any material list.
					newProtocolInfoIdList.add(info.getProtocolID());
					continue;
				}
				for(Long materialId : materialIds ) {
					if(tarMaterialIds.contains(materialId)) {
						newProtocolInfoIdList.add(info.getProtocolID());
						break;
					}
				}
				
			}else {
				//无清单的数据都纳入冲突筛选条件
				newProtocolInfoIdList.add(info.getProtocolID());
			}
		}
		return newProtocolInfoIdList;
	}

	/**
	 * Selects other overlapping protocols that share no material with this plan but share one of
	 * its organizations. For a differentarea protocol of this plan, its organizations and
	 * materials come from this plan's "orgId_materialId" pairs.
	 */
	private List<Long> getProtocolListByOrgConflict(DynamicObject purPlan, Set<Long> purPlanIds, 
			ArrayList<ProtocolInfo> protocolInfoList) {
		Date invaliddate = purPlan.getDate("protocol.invaliddate");
		Date effectdate = purPlan.getDate("protocol.effectdate");
		Long purPlanId = purPlan.getLong("id");
		//筛选出的协议集合
		List<Long> newProtocolInfoIdList = new ArrayList<>(1024);
		ProtocolInfo currentInfo = null;
		long curProtocolId = purPlan.getLong("protocol.id");
		//本采购方案中是否有物料
		List<Long> materialIds = new ArrayList<>(1024);
		//本采购方案中的组织
		List<Long> curOrgIds = new ArrayList<>(1024);
		for(ProtocolInfo info : protocolInfoList) {
			if(info.getProtocolID() == curProtocolId) {
				currentInfo = info;
				materialIds = info.getMaterialIds();
				curOrgIds = info.getOrgIds();
				break;
			}
		}
		// A pair such as "7_100" contributes organization 7 to curOrgIds.
		if(null != currentInfo && Boolean.parseBoolean(currentInfo.getDifferentAreaEntry())) {
			List<String> curOrgId_materialIds = currentInfo.getPurPlanId_orgId_materialIdsMap().get(purPlanId);
			curOrgIds = new ArrayList<>(1024);
			for(String str : curOrgId_materialIds) {
				String[] keys = str.split("_");
				curOrgIds.add(Long.parseLong(keys[0]));
			}
			materialIds = currentInfo.getPurPlanId_MaterialIdsMap().get(purPlanId);
		}
		
		// The same validity-overlap and self-exclusion rule as in getProtocolList.
		for(ProtocolInfo info : protocolInfoList) {
			//排除同协议；
			if( (  info.getProtocolID() == curProtocolId ) 
					//排除不在当前协议的生效失效范围的协议
					|| (null != effectdate && null != info.getInvaliddate() && info.getInvaliddate().before(effectdate) ) 
					|| (null != invaliddate && info.getEffectdate().after(invaliddate))) {
				continue;
			}
			// 只需判断对应地域的组织下的物料品类加载至本采购方案上的非地域组织之间的其他冲突；（不同组织下的同种物料）
			if(Boolean.parseBoolean(info.getDifferentAreaEntry())) {
				Map<Long, List<String>> purPlanId_orgId_materialIdsMap = info.getPurPlanId_orgId_materialIdsMap();
				//无清单中的无物料无冲突  有清单中有物料有冲突
				if(null == materialIds || materialIds.size() == 0) {
					// With no materials on this plan, the whole differentarea target and all of
					// its plans are taken.
					newProtocolInfoIdList.add(info.getProtocolID());
					purPlanIds.addAll(purPlanId_orgId_materialIdsMap.keySet());
				}else {
					// A target plan is taken only if none of its pairs ends in one of this plan's
					// materials and one of its pairs starts with one of this plan's organizations.
					for(Map.Entry<Long, List<String>> map : purPlanId_orgId_materialIdsMap.entrySet()) {
						List<String> orgId_materialIds = map.getValue();
						boolean iscontinue = true;
						//排除地域定价业务（同组织同物料的同一个商品；）
						for(Long materialId : materialIds) {
							// The entries are strings of the form "orgId_materialId".
							if(orgId_materialIds.stream().anyMatch(str -> str.endsWith("_" + materialId))) {
								iscontinue = false;
								break;
							}
						}
						if(iscontinue) {
							for(Long orgId : curOrgIds) {
								if(orgId_materialIds.stream().anyMatch(str -> str.startsWith(orgId + "_"))) {
									newProtocolInfoIdList.add(info.getProtocolID());
									purPlanIds.add(map.getKey());
								}
							}
						}
					}
				}
				continue;
			}
			
			//无清单数据不做判断
			if(null == materialIds || materialIds.size() == 0) {
				// With no materials on this plan, every other overlapping protocol is taken.
				newProtocolInfoIdList.add(info.getProtocolID());
				continue;
			}
			
			List<Long> tarMaterialIds = info.getMaterialIds();
			List<Long> tarOrgIds = info.getOrgIds();
			
			// Targets without a material list are left out of this check.
			if(null == tarMaterialIds || tarMaterialIds.size() == 0) {
				continue;
			}
			
			// iscontinue stays true only when no material is shared; the protocol id is then added
			// once for each shared organization, so it may appear more than once.
			boolean iscontinue = true;
			//排除地域定价业务（同组织同物料的同一个商品；）
			for(Long materialId : materialIds ) {
				if(tarMaterialIds.contains(materialId)) {
					iscontinue = false;
					break;
				}
			}
			if(iscontinue) {
				for(Long orgId : curOrgIds) {
					if(tarOrgIds.contains(orgId)) {
						newProtocolInfoIdList.add(info.getProtocolID());
					}
				}
			}
		}
		return newProtocolInfoIdList;
	}
	
	/**
	 * Organization ids currently in the grid, including rows the user added and the locked rows
	 * from the plan.
	 */
	private Set<Long> getCurrentEntryOrgs(){
		Set<Long> orgs = new HashSet<>(1024);
		DynamicObjectCollection entryCol =  this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		for(DynamicObject row : entryCol) {
			if( null != row.get("org")) {
				orgs.add(row.getLong("org.id"));
			}
		}
		log.info("orgs=" + SerializationUtils.toJsonString(orgs));
		return orgs;
	}
	
}
