/*
 * Implements recycle for quality tasks. Only tasks in CHECKING pass validation. Each one is
 * returned for allocation by setting processstep to TO_BE_ALLOCATED and taskstate to RECYCLE, and
 * by clearing inspector, personid, assigntime and qualityresult. The inspector's id is captured
 * before it is cleared, so the trace record written through TaskTraceEntityUtil names the handler
 * from before the operation. After all tasks are saved in one batch, each distinct sample library
 * they belong to is passed once to SampleLibUtil.changeToAssign.
 */
package kd.fi.qitc.opplugin.admin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.business.util.SampleLibUtil;
import kd.fi.qitc.business.util.TaskTraceEntityUtil;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

/**
 * @description: 回收操作
 */
public class QualityManagementRecyclePlugin extends AbstractOperationServicePlugIn {

	/**
	 * Every field the transaction step clears or reads must be listed here, including samplelib.id
	 * for the library update and inspector for the captured handler id.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("processstep");
		fieldKeys.add("taskstate");
		fieldKeys.add("inspector");
		fieldKeys.add("samplelib.id");
		fieldKeys.add("personid");
		fieldKeys.add("assigntime");
		fieldKeys.add("qualityresult");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new AbstractValidator() {

			@Override
			public void validate() {
				// One selected task gets a generic hint. Several tasks each get a hint carrying
				// the task's name. An empty selection adds nothing.
				if(dataEntities.length == 1) {
					if(!dataEntities[0].getDataEntity().getString("taskstate").equals(QualityTaskStatusEnum.CHECKING.getValue())) {
						String hint = ResManager.loadKDString("请选择任务状态为“待质检”的任务。", "QualityManagementRecyclePlugin_0", "fi-qitc-opplugin");
						this.addMessage(dataEntities[0], hint, ErrorLevel.Error);
					}
				} else if(dataEntities.length > 1) {
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject entity = dataEntity.getDataEntity();
						if(!entity.getString("taskstate").equals(QualityTaskStatusEnum.CHECKING.getValue())) {
							String name = entity.getString("name");
							String hint = String.format(ResManager.loadKDString("%s：任务状态不是“待质检”，不能“回收”。", "QualityManagementRecyclePlugin_1", "fi-qitc-opplugin"), name);
							this.addMessage(dataEntity, hint, ErrorLevel.Error);
						}
					}
				}
			}
		});
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		Map<String, Object> customParams = null;
		DynamicObject[] entities = e.getDataEntities();
		// A set, so a library shared by several recycled tasks is updated only once. For example,
		// tasks in libraries 5, 5 and 7 yield {5, 7}.
		Set<Long> sampleLibIds = new HashSet<>();
		if(entities.length > 0) {
			for (DynamicObject entity : entities) {
				// Must run before inspector is cleared further down; after that, the id is no
				// longer on the entity.
				long currentHandler = entity.getDynamicObject("inspector").getLong("id"); // 操作前处理人
				sampleLibIds.add(entity.getLong("samplelib.id"));
				
				entity.set("processstep", QualityTaskStatusEnum.TO_BE_ALLOCATED.getValue()); // 任务进程
				entity.set("taskstate", QualityTaskStatusEnum.RECYCLE.getValue()); // 任务状态
				
				entity.set("inspector", null); // 清空质检人员
				entity.set("personid", null); // 清空处理人
				entity.set("assigntime", null); // 清空分配时间
				entity.set("qualityresult", null); // 清空质检结果
				
				// 保存流程监控
				customParams = new HashMap<>();
				customParams.put("taskid", entity.get("id")); // 任务单ID
				String topic = String.valueOf(entity.get("name"));
				customParams.put("topic", topic); // 流程名称
				customParams.put("operation", QualityOperationEnum.RECYCLE.getValue()); // 流程动作
				customParams.put("newtaskstatus", QualityTaskStatusEnum.RECYCLE.getValue()); // 任务新状态
				// Written as CHECKING without reading the entity. This holds because the validator
				// admits only CHECKING tasks.
				customParams.put("oldtaskstatus", QualityTaskStatusEnum.CHECKING.getValue()); // 任务原状态
				customParams.put("currenthandler", currentHandler); // 当前处理人
				TaskTraceEntityUtil.saveStateChange(customParams);
			}
			
			SaveServiceHelper.save(entities);
			// Runs after the batch save, once for each distinct library id collected in the loop.
			sampleLibIds.forEach(SampleLibUtil::changeToAssign); // 将相应样本库的状态更新为：待分配
		}
	}
	
}
